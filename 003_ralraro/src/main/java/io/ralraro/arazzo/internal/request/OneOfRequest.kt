/*
 * Resolves a request with several alternatives, one child per entry of an AnyPattern, either as a
 * whole or by trying each child in order. Children are matched by index with the pattern's
 * alternatives, so a NullPattern at an index marks that child as the null branch. When building
 * patterns and keys, a child of kind 0 short-circuits the choice. Otherwise the lowest kind wins,
 * and ties are merged, settled by the tie-strategy extension or left to this request's own
 * pattern.
 */
package io.ralraro.arazzo.internal.request

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.value.ScalarValue

data class OneOfRequest(
    override val pattern: AnyPattern,
    val requests: List<Request>,
    override val isOptional: Boolean
) : Request {
    // True when every alternative is a scalar type or an exact scalar value
    private val noScalarPatterns: Boolean = pattern.pattern.all { it is ScalarType || (it is ExactValuePattern && it.pattern is ScalarValue) }

    override fun resolve(entry: PatternEntry, resolver: Resolver): Resolution {
        when {
            // The whole request resolves as a unit only when at least one alternative is
            // non-scalar and the entry is compatible with it; otherwise the children are tried in
            // order.
            !noScalarPatterns && isCompatible(entry, resolver) -> return Resolution.Resolved.create(this, entry)
            else -> {
                // The return inside this lambda exits resolve itself, so children after the first
                // Resolved one are never asked.
                val resolutions = requests.map {
                    val resolution = it.resolve(entry, resolver)
                    // The first fully resolved alternative wins and takes this request's pattern and optionality
                    if (resolution is Resolution.Resolved) {
                        val resolved = resolution.resolvedRequest.copy(pattern = pattern, optional = isOptional)
                        return resolution.copy(resolvedRequest = resolved)
                    }
                    resolution
                }
                val unwrapped = resolutions.map { it.unwrap() }
                // With no child resolved, one partial child is enough to keep this request as
                // PartiallyResolved with unwrapped children; with none, the whole request is
                // Unresolved.
                return if (resolutions.any { it.isPartiallyResolved() }) {
                    Resolution.PartiallyResolved(copy(requests = unwrapped))
                } else {
                    Resolution.Unresolved(this)
                }
            }
        }
    }

    override fun getResolvedPattern(resolver: Resolver): Pattern? {
        val hasMissingReference = requests.any { it.getKind() == 0 }
        if (hasMissingReference) return null
        val mostSpecificRequests = filterByMinSpecificity(nonNullRequests())
        if (mostSpecificRequests.isEmpty()) return null

        // Example: pattern [S, NullPattern] with children of kinds [2, 1] keeps only the first
        // child, so its pattern p comes back as AnyPattern [p, NullPattern].
        return addNullable(
            when {
                mostSpecificRequests.size == 1 -> mostSpecificRequests.single().getResolvedPattern(resolver)
                isNullable() -> combinePatterns(requests, resolver)
                else -> mostSpecificRequests.first().getResolvedPattern(resolver)
            }
        )
    }

    override fun toResolved(key: String): ResolvedRequest {
        val missingChild = requests.firstOrNull { it.getKind() == 0 }
        if (missingChild != null) return missingChild.toResolved(key)

        val mostSpecificRequests = filterByMinSpecificity(nonNullRequests())
        if (mostSpecificRequests.size == 1) return mostSpecificRequests.single().toResolved(key)
        // With several equally specific children, the tie-strategy extension lets the first child
        // whose toResolved does not throw decide; otherwise this request resolves with its own
        // pattern and an empty list.
        if (usesFirstForceResolve()) {
            findFirstSuccessfulLookup(mostSpecificRequests, key)?.let { return it }
        }

        return ResolvedRequest.Factory.create(key, pattern, isOptional, emptyList())
    }

    override fun getKind(): Int {
        // Throws NoSuchElementException when there are no children, because minOf needs at least
        // one element.
        return nonNullRequests().minOf { it.getKind() }
    }

    override fun isPrimitive(): Boolean {
        return requests.all { it.isPrimitive() }
    }

    private fun isNullable(): Boolean {
        return pattern.pattern.any { it == io.ralraro.core.pattern.NullPattern }
    }

    private fun combinePatterns(candidates: List<Request>, resolver: Resolver): AnyPattern? {
        val resolvedPatterns = candidates.mapNotNull { it.getResolvedPattern(resolver) }
        if (resolvedPatterns.isEmpty()) return null
        return pattern.copy(pattern = resolvedPatterns)
    }

    private fun addNullable(base: Pattern?): Pattern? {
        // The base is left unchanged unless this one-of contains NullPattern; an AnyPattern gains
        // NullPattern once at the end, and any other pattern is wrapped with NullPattern using
        // this request's extensions.
        if (!isNullable() || base == null || base == io.ralraro.core.pattern.NullPattern) return base

        return when (base) {
            is AnyPattern -> if (base.pattern.any { it == io.ralraro.core.pattern.NullPattern }) {
                base
            } else {
                base.copy(pattern = base.pattern + listOf(io.ralraro.core.pattern.NullPattern))
            }

            else -> AnyPattern(
                pattern = listOf(base, io.ralraro.core.pattern.NullPattern),
                extensions = pattern.extensions
            )
        }
    }

    private fun nonNullRequests(): List<Request> {
        // Drops children whose index holds NullPattern, but keeps all of them when that would
        // leave none, or only children of kind 0 or lower.
        if (!isNullable()) return requests

        val nonNullChildren = requests.filterIndexed { index, _ ->
            pattern.pattern.getOrNull(index) != io.ralraro.core.pattern.NullPattern
        }

        return if (nonNullChildren.isEmpty() || !nonNullChildren.any { it.getKind() > 0 }) {
            requests
        } else {
            nonNullChildren
        }
    }

    private fun filterByMinSpecificity(candidates: List<Request>): List<Request> {
        // Keeps every child tied at the lowest kind, e.g. kinds [2, 1, 1] keep the last two; empty
        // input gives an empty list.
        val minKind = candidates.minOfOrNull { it.getKind() } ?: return emptyList()
        return candidates.filter { it.getKind() == minKind }
    }

    private fun findFirstSuccessfulLookup(candidates: List<Request>, key: String): ResolvedRequest? {
        return candidates.asSequence().mapNotNull { candidate ->
            runCatching { candidate.toResolved(key) }.getOrNull()
        }.firstOrNull()
    }

    private fun usesFirstForceResolve(): Boolean {
        return pattern.extensions[TIE_STRATEGY_KEY] ==
            FIRST_FORCE_RESOLVABLE
    }
}
