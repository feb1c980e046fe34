/*
 * Holds the pattern built up so far for a set of fields, together with the Resolver, and checks
 * values, expressions and null checks against it. withField and merge return copies with an
 * extended or combined patternContext instead of changing the receiver. Lookups go through helpers
 * shared in the companion: path-to-pattern resolution for matching, and PathValueResolver for null
 * checks.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.condition.NullCheck
import io.ralraro.arazzo.internal.merge.PatternMerger
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.arazzo.internal.path.checkEncompasses
import io.ralraro.arazzo.internal.path.toValue
import io.ralraro.arazzo.internal.pathpattern.PathPatternResolver
import io.ralraro.arazzo.internal.pathpattern.PathUpdateVisitor
import io.ralraro.arazzo.internal.pathpattern.PathValueResolver
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern

data class ValidationContext(
    private val resolver: Resolver,
    private val patternContext: Pattern = JSONObjectPattern(emptyMap())
) {
    fun withField(fieldName: String, fieldPattern: Pattern): ValidationContext =
        copy(patternContext = patternBuilder.resolvePath(patternContext, fieldName, fieldPattern, resolver))

    /**
     * An expression takes priority when both are set; with neither set, the !! throws.
     */
    fun matchExpressionOrValue(source: ExpressionOrValue, expected: Pattern): Result = when {
        source.expression != null -> matchExpression(source.expression, expected)
        else -> matchValue(source.value!!, expected)
    }

    /**
     * This is a two-stage check. The value's pattern must first encompass the expected one, then a
     * sample generated from it must match expected. Field references inside the value are resolved
     * against patternContext.
     */
    fun matchValue(value: ArazzoValue, expected: Pattern): Result {
        val pattern = value.toPattern { fieldName -> patternParser.resolve(patternContext, resolver, fieldName) }
        val result = checkEncompasses(pattern, expected, resolver)
        if (result is Result.Failure) return result
        return expected.matches(pattern.generate(resolver), resolver)
    }

    /**
     * A NullCheck tests presence; any other value is converted and matched against the pattern
     * found at that field path.
     */
    fun matchField(fieldName: String, value: Any): Result = when (value) {
        is NullCheck -> checkNullability(fieldName, value)
        else -> {
            val expectedPattern = patternParser.resolve(patternContext, resolver, fieldName)
            expectedPattern.matches(value.toValue(), resolver)
        }
    }

    /**
     * The expression is stripped to a field path and then checked in the same two stages as
     * matchValue.
     */
    private fun matchExpression(expression: ArazzoExpression, expected: Pattern): Result {
        val fieldName = expression.strip()
        val pattern = patternParser.resolve(patternContext, resolver, fieldName)
        val result = checkEncompasses(pattern, expected, resolver)
        if (result is Result.Failure) return result
        return expected.matches(pattern.generate(resolver), resolver)
    }

    private fun checkNullability(path: String, check: NullCheck): Result {
        // An exception from a path that does not fit the pattern is treated as null.
        val value = runCatching { pathValueResolver.resolvePath(patternContext, resolver, path) }.getOrNull()
        // A non-empty result means the path stops at an optional key or index, which passes. A
        // null result (the path ends at required positions) or an empty one fails, and the message
        // depends on which check was requested.
        return when {
            !value.isNullOrEmpty() -> Result.Success()
            check == NullCheck.NULL -> ValidationFailures.invalidCheck(path, "Required fields cannot be NULL")
            else -> ValidationFailures.invalidCheck(path, "Required field is already NOT_NULL")
        }
    }

    fun merge(other: ValidationContext): ValidationContext =
        copy(patternContext = merger.merge(patternContext, other.patternContext))

    /**
     * One helper of each kind is shared by every ValidationContext.
     */
    companion object {
        private val merger = PatternMerger()
        private val patternBuilder = PathUpdateVisitor()
        private val patternParser = PathPatternResolver()
        private val pathValueResolver = PathValueResolver()
    }
}
