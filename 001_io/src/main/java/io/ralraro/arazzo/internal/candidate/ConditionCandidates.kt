/*
 * Produces a lazy sequence of candidate values for a path inside a pattern, keeping only values
 * that satisfy every given condition. It resolves the sub-pattern at the path and asks a
 * null-sequence generator for a capped number of raw candidates. It keeps those that the resolved
 * pattern accepts and that all conditions match. The cap comes from a system property, or 2000
 * when the property is unset. A path with no body yields only the null state, and only when every
 * constraint requires null.
 */
package io.ralraro.arazzo.internal.candidate

import io.ralraro.arazzo.internal.conversion.BodylessPathException
import io.ralraro.arazzo.internal.conversion.PathException
import io.ralraro.arazzo.internal.conversion.toValue2
import io.ralraro.arazzo.internal.engine.expression.PatternPathResolver
import io.ralraro.arazzo.internal.engine.expression.ValuePatternExtractor
import io.ralraro.arazzo.internal.condition.CandidateSource
import io.ralraro.arazzo.internal.condition.Condition
import io.ralraro.arazzo.internal.condition.NullOperator
import io.ralraro.arazzo.internal.condition.NullState
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.openapi.generation.values.lookup.JwtAssertionSource

class ConditionCandidates(
    private val pattern: Pattern,
    private val resolver: Resolver,
    private val maxCandidates: Int = readMaxCandidates(),
    splitter: (List<String>) -> Sequence<String> = Companion::splitValues
) : CandidateSource {
    private val matchCache = ValuePatternExtractor()
    private val pathResolver = PatternPathResolver()
    private val candidateGenerator = PatternNullSequences(resolver, splitter)

    init {
        require(maxCandidates > 0) { "Maximum condition candidate attempts must be a positive integer" }
    }

    /**
     * After the generator runs out, the sequence always throws, so callers must stop pulling once
     * they have enough values, for example with first().
     */
    override fun candidates(path: String, constraints: List<Condition>) = sequence {
        val resolvedPattern = try {
            resolvePattern(path)
        } catch (exception: BodylessPathException) {
            // A path without a body can still satisfy constraints that only require null
            if (hasOnlyNullConstraints(constraints)) {
                yield(NullState.NULL)
                return@sequence
            }
            throw exception
        }
        // Whether the path currently resolves to a non-null value decides whether a NULL candidate
        // is accepted, and it is also handed to the generator.
        val isResolvable = isResolvable(path)
        var attempts = 0

        // With the default cap, at most 2000 generated values are tested; attempts counts rejected
        // ones too and is reported in the no-match error.
        for (candidate in candidateGenerator.valuesFor(resolvedPattern, path, constraints, isResolvable).take(maxCandidates)) {
            attempts += 1
            if (resolvedPattern.matchesCandidate(candidate, isResolvable).not()) continue
            if (constraints.all { it.matches(candidate) }) yield(candidate)
        }

        throw GenerationErrors.createNoMatchException(path, resolvedPattern, constraints, attempts, maxCandidates)
    }

    private fun resolvePattern(path: String): Pattern = resolvedHop(pathResolver.resolvePath(pattern, resolver, path), resolver)

    private fun hasOnlyNullConstraints(constraints: List<Condition>): Boolean {
        // An empty constraint list gives false, so a bodyless path with no constraints rethrows
        // instead of yielding null.
        return constraints.isNotEmpty() && constraints.all { (it as? Condition.NullCondition)?.condition == NullOperator.IS_NULL }
    }

    private fun isResolvable(path: String): Boolean {
        return try {
            matchCache.resolveValue(pattern, resolver, path) != null
        } catch (_: PathException) {
            false
        }
    }

    /**
     * NULL passes only for a resolvable path, and NOT_NULL depends on the pattern's nullability.
     * Any other value is converted and matched, and an exception during matching counts as a
     * rejection.
     */
    private fun Pattern.matchesCandidate(candidate: Any, nullable: Boolean): Boolean {
        return when (candidate) {
            NullState.NULL -> nullable
            NullState.NOT_NULL -> PatternNullability.isNullable(this, resolver)
            else -> runCatching { matches(candidate.toValue(), resolver).isSuccess() }.getOrDefault(false)
        }
    }

    /**
     * Lists and maps convert recursively, with map keys turned into strings.
     */
    private fun Any?.toValue(): Value {
        return when (this) {
            is String -> StringValue(this)
            is List<*> -> JSONArrayValue(map { it.toValue() })
            is Map<*, *> -> JSONObjectValue(entries.associate { (key, value) ->
                key.toString() to value.toValue()
            })
            else -> toValue2()
        }
    }

    companion object {
        private const val DEFAULT_MAX_CANDIDATES = 2_000
        private const val MAX_CANDIDATES_PROPERTY = "ralraro.arazzo.maxConditionCandidates"
        private val splitterInstance by lazy(::JwtAssertionSource)

        private fun splitValues(values: List<String>): Sequence<String> = splitterInstance.split(values)

        /**
         * A set but invalid value such as "0" or "abc" makes construction fail instead of falling
         * back to the default.
         */
        private fun readMaxCandidates(): Int {
            val raw = System.getProperty(MAX_CANDIDATES_PROPERTY) ?: return DEFAULT_MAX_CANDIDATES
            return raw.toIntOrNull()
                ?.takeIf { it > 0 }
                ?: throw IllegalArgumentException("$MAX_CANDIDATES_PROPERTY must be a positive integer")
        }
    }
}
