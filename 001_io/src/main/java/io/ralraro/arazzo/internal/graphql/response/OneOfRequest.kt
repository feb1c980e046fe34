/*
 * Resolves a request over a union pattern whose child requests line up by index with the union's
 * alternatives. Resolution tries the whole value first, then each child in order, and either keeps
 * the first full resolution or gathers the partial ones. Pattern and value output use the
 * narrowest children, skip null alternatives when others remain, and break ties by nullability or
 * by the tie-strategy extension.
 */
package io.ralraro.arazzo.internal.graphql.response

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.value.ScalarValue

internal data class OneOfRequest(
    override val pattern: AnyPattern,
    val requests: List<Request>,
    override val isOptional: Boolean,
) : Request {
    // Set when every alternative is a scalar type or an exact scalar value
    private val scalarOnly = pattern.pattern.all { it is ScalarType || (it is ExactValuePattern && it.pattern is ScalarValue) }

    /**
     * If no candidates remain, minOf throws NoSuchElementException.
     */
    override val width: Int get() = candidateRequests().minOf { it.width }

    override val isScalar: Boolean get() = requests.all { it.isScalar }

    override fun resolve(value: PatternEntry, resolver: Resolver): Resolution {
        // A value matching the whole union resolves at once, unless every alternative is scalar,
        // in which case only the children are tried.
        if (!scalarOnly && matches(value, resolver)) return Resolution.Resolved.create(this, value)
        return requests.map { request ->
            request.resolve(value, resolver).also {
                // The first alternative that resolves fully wins
                if (it is Resolution.Resolved) {
                    // The return leaves resolve from inside the inline map, so later children are
                    // never tried, and the result is relabelled with the union's pattern and
                    // optionality.
                    return it.copy(resolved = it.resolved.copy(pattern = pattern, isOptional = isOptional))
                }
            }
        }.let { resolutions ->
            when {
                // With no full resolution, any partial result makes the union partial, keeping
                // each child's unwrapped resolution in order.
                resolutions.any { it.isPartiallyResolved() } -> Resolution.PartiallyResolved(copy(requests = resolutions.map { it.unwrap() }))
                else -> Resolution.Unresolved(this)
            }
        }
    }

    /**
     * A width-0 child yields no pattern. With widths [2, 3], the width-2 child's pattern is used.
     * On a tie in a nullable union, the patterns of all children are merged, not only those of the
     * tied children.
     */
    override fun toPattern(resolver: Resolver): Pattern? =
        if (requests.any { it.width == 0 }) {
            null
        } else {
            filterByMinPriority(candidateRequests()).let { chosen ->
                when {
                    chosen.isEmpty() -> null
                    chosen.size == 1 -> chosen.single().toPattern(resolver)
                    isNullable() -> collectPatterns(requests, resolver)
                    else -> chosen.first().toPattern(resolver)
                }
            }
        }.addNullable()

    /**
     * A width-0 child answers for the union. Otherwise the single narrowest candidate answers, and
     * a tie resolves only under the first-force-resolvable strategy; any other case becomes
     * unresolved.
     */
    override fun resolveValue(pointer: String): ResolvedRequest =
        requests.firstOrNull { it.width == 0 }
            ?.resolveValue(pointer)
            ?.copy(pattern = pattern, isOptional = isOptional)
            ?: filterByMinPriority(candidateRequests()).let { chosen ->
                when {
                    chosen.size == 1 -> chosen.single().resolveValue(pointer)
                    usesFirstResolvableTieStrategy() -> firstMatchingOutput(chosen, pointer)
                    else -> null
                }
            }
            ?: ResolvedRequest.unresolved(pointer = pointer, pattern = pattern, optional = isOptional, emptyList())

    private fun isNullable(): Boolean = pattern.pattern.any { it == NullPattern }

    private fun collectPatterns(
        requests: List<Request>,
        resolver: Resolver,
    ): Pattern? {
        val patterns =
            requests.mapNotNull { request ->
                request.toPattern(resolver)
            }

        // Children without a pattern are dropped, the rest replace the union's alternatives, and
        // if none are left the result is null.
        return patterns.takeIf { it.isNotEmpty() }?.let { pattern.copy(pattern = it) }
    }

    /**
     * An AnyPattern gains NullPattern at most once, and any other pattern is wrapped together with
     * NullPattern in an AnyPattern that carries the union's extensions.
     */
    private fun Pattern?.addNullable(): Pattern? =
        when {
            this == null -> null
            this == NullPattern -> this
            !isNullable() -> this
            this is AnyPattern -> when {
                this.pattern.any { it == NullPattern } -> this
                else -> this.copy(pattern = this.pattern + NullPattern)
            }
            else -> AnyPattern(pattern = listOf(this, NullPattern), extensions = this@OneOfRequest.pattern.extensions)
        }

    // Skips the alternatives that stand for null, unless none of the rest has a positive width
    private fun candidateRequests(): List<Request> =
        when {
            // Example: alternatives [A, NullPattern] with widths [0, 1] leave only a width-0
            // candidate, so every request is used.
            !isNullable() -> requests
            else -> requests
                .filterIndexed { index, _ -> pattern.pattern.getOrNull(index) != NullPattern }
                .takeUnless { candidates -> candidates.none { it.width > 0 } }
                ?: requests
        }

    /**
     * Widths [3, 1, 1] keep the two width-1 requests, and an empty input gives an empty list.
     */
    private fun filterByMinPriority(requests: List<Request>): List<Request> =
        requests
            .minOfOrNull { it.width }
            ?.let { minPriority -> requests.filter { it.width == minPriority } }
            .orEmpty()

    /**
     * Tries the tied requests lazily in order, counts a thrown failure as no answer, and returns
     * the first result.
     */
    private fun firstMatchingOutput(
        requests: List<Request>,
        pointer: String,
    ): ResolvedRequest? =
        requests.asSequence().mapNotNull { request ->
            runCatching { request.resolveValue(pointer) }.getOrNull()
        }.firstOrNull()

    private fun usesFirstResolvableTieStrategy(): Boolean =
        pattern.extensions[TIE_STRATEGY_EXTENSION] == FIRST_FORCE_RESOLVABLE
}
