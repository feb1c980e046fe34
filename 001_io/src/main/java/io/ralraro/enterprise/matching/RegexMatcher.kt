/*
 * Checks that the value at a path, in its string literal form, matches a regular expression.
 * toMatchResult looks the path up and fails when it can't be extracted or holds no value.
 * Otherwise it runs a StringPattern built from the regex, and any exception while matching becomes
 * a failure result rather than propagating. withResolvedPattern does not replace the incoming
 * pattern; it wraps it so the regex constrains it.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.RegexConstrainedPattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.value.StringValue

data class RegexMatcher(
    val path: BreadCrumb,
    val regex: String,
) : PatternMatcher {
    override fun toMatchResult(context: MatcherContext): MatchResult {
        return when (val extractedValue = context.findByPath(path)) {
            is HasValue -> {
                val fetchedValue =
                    extractedValue.value.getOrNull() ?: return MatchResult.failure(
                        "Couldn't find value at path $path",
                        path = path,
                        context = context
                    )

                try {
                    // Values that are not strings are matched through toStringLiteral, so their
                    // text form is what the regex sees.
                    val result = StringPattern(regex = regex).matches(
                        StringValue(fetchedValue.toStringLiteral()),
                        context.resolver
                    )

                    // Only success or failure counts; details from the pattern's result are
                    // dropped in favour of one message naming the regex and value.
                    if (result.isSuccess()) MatchResult.MatchSuccess(context = context)
                    else MatchResult.failure(
                            message = "Expected value to match regex pattern '$regex', but got '${fetchedValue.displayableValue()}'",
                            path = path,
                            context = context
                        )
                } catch (e: Exception) {
                    // Errors thrown while building or running the pattern are reported with the
                    // exception's message.
                    MatchResult.failure(
                        message = "Error while performing match using regex pattern '$regex': ${e.message}",
                        path = path,
                        context = context
                    )
                }
            }

            else -> MatchResult.failure(
                "Couldn't extract path $path",
                path = path,
                context = context
            )
        }
    }

    /**
     * Unlike DataTypeMatcher, the incoming pattern is kept and the regex is added as a constraint
     * on it.
     */
    override fun withResolvedPattern(pattern: Pattern, resolver: Resolver): Pattern =
        RegexConstrainedPattern(pattern, regex, resolver)

    override var isRecursive: Boolean = false
        private set

    /**
     * Returns itself as its only child.
     */
    override fun children(context: MatcherContext): List<Matcher> =
        listOf(this)
}
