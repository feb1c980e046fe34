/*
 * Compares the value found at a path in the actual data against an expected value, using equals or
 * not-equals. The expected value is either a literal or a $(data.<path>) reference looked up in
 * the example's data. toMatchResult rejects parenthesized strings that are not data references,
 * then extracts the actual value and resolves the expected one, and on a mismatch builds a
 * readable failure. withResolvedPattern and resolveValue serve pattern resolution instead: a
 * literal under EQUALS becomes an exact pattern, and a reference resolves to the data child it
 * names.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class EqualityMatcher(
    val path: BreadCrumb,
    val value: Value,
    val strategy: ComparisonType,
) : ValueMatcher {
    override val isRecursive: Boolean = false

    /**
     * The matcher is its own only child, so a composite treats it as a leaf.
     */
    override fun children(context: MatcherContext): List<Matcher> = listOf(this)

    override fun toMatchResult(context: MatcherContext): MatchResult {
        // For example "$(item)" counts as a reference but has no data path, so it fails here
        // before any lookup, while "$(data.item)" goes on.
        if (ExactValueReferences.isReference(value) && ExactValueReferences.getDataPath(value) == null) {
            return invalidReferenceFailure(context, path)
        }

        // A missing value, an extraction failure and an exception each end in a failure; only a
        // non-null value reaches the comparison.
        val actual = when (val result = context.findByPath(path)) {
            is HasValue -> result.value.getOrNull() ?: return MatchResult.MatchResultFactory.failure(
                "Couldn't find value at path $path",
                path,
                context,
            )
            is HasFailure, is HasException -> return MatchResult.MatchResultFactory.failure(
                "Couldn't extract path $path",
                path,
                context,
            )
        }

        // Null only when a data reference names a child that is absent from the context's data.
        val expected = resolveExpected(context) ?: return unresolvedFailure(context, path)
        if (strategy.matches(actual, expected)) return MatchResult.MatchSuccess(context)

        // This when is exhaustive, so a new ComparisonType needs a wording branch here.
        val comparison = when (strategy) {
            ComparisonType.EQUALS -> "equal to"
            ComparisonType.NOT_EQUALS -> "not equal to"
        }
        return MatchResult.MatchResultFactory.failure(
            "Expected value to be $comparison ${expected.displayableValue()}, but got ${actual.displayableValue()}",
            path,
            context,
        )
    }

    private fun resolveExpected(context: MatcherContext): Value? {
        // A literal is its own expected value; only data references are looked up.
        val dataPath = ExactValueReferences.getDataPath(value) ?: return value
        return context.findDataChild(dataPath)
    }

    private fun unresolvedFailure(context: MatcherContext, path: BreadCrumb): MatchResult {
        // A non-null data path means value is a StringValue, so the cast below holds; for
        // "$(data.item)" the message asks the user to define 'item'.
        val dataPath = ExactValueReferences.getDataPath(value) ?: return invalidReferenceFailure(context, path)
        return MatchResult.MatchResultFactory.failure(
            "The matcher could not resolve ${(value as StringValue).string}. " +
                "Define '${dataPath.removePrefix("data.")}' under the example's 'data' object.",
            path,
            context,
        )
    }

    /**
     * Callers reach this only after isReference succeeded, which requires a StringValue, so the
     * cast holds.
     */
    private fun invalidReferenceFailure(context: MatcherContext, path: BreadCrumb): MatchResult {
        return MatchResult.MatchResultFactory.failure(
            "The data reference ${(value as StringValue).string} is invalid. " +
                "References in 'exact' must start with 'data.', for example $(data.item).",
            path,
            context,
        )
    }

    override fun withResolvedPattern(pattern: Pattern, resolver: Resolver): Pattern {
        // A reference keeps the incoming pattern, because its value depends on the data supplied
        // later.
        if (ExactValueReferences.getDataPath(value) != null) return pattern

        // Only EQUALS narrows the pattern to the single literal value.
        return when (strategy) {
            ComparisonType.EQUALS -> ExactValuePattern(value)
            ComparisonType.NOT_EQUALS -> pattern
        }
    }

    override fun resolveValue(pattern: Pattern, context: MatcherResolutionContext): ReturnValue<Value> {
        // NOT_EQUALS falls back to the ValueMatcher default resolution.
        if (strategy != ComparisonType.EQUALS) return super.resolveValue(pattern, context)

        val dataPath = ExactValueReferences.getDataPath(value) ?: return HasValue(value)
        // A data path with no matching child is reported through missingValueResult.
        context.data.findFirstChildByPath(dataPath)?.let { return HasValue(it) }
        return context.missingValueResult(value, dataPath)
    }
}
