/*
 * Checks that the value at a fixed path is an array, and that its size meets an exact length or
 * inclusive lower and upper bounds. Any of these limits left null is skipped. The checks run in
 * order: exact length, then minimum, then maximum. The first one that fails returns a failure with
 * its message, and if all pass the context is returned unchanged as success.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONArrayValue

internal data class ArrayLengthMatcher(val path: BreadCrumb, val minLength: Int? = null, val maxLength: Int? = null, val length: Int? = null) : Matcher {
    /**
     * isRecursive reports this flag, which starts false and is not changed by any code here.
     */
    private var optional = false

    override val isRecursive: Boolean
        get() = optional

    override fun children(context: MatcherContext): List<Matcher> {
        // The matcher lists itself as its only child.
        return listOf(this)
    }

    override fun toMatchResult(context: MatcherContext): MatchResult {
        // A path with no value, or a lookup that yields null, fails here before any size check
        // runs.
        val value = context.findByPath(path).withDefault(null) { it.getOrNull() } ?: return MatchResult.failure(
            "Couldn't find value at path $path",
            path,
            context
        )

        if (value !is JSONArrayValue) {
            return MatchResult.failure(
                "The matcher expected an array for its length assertion, but found ${
                    MatcherSupport.describeWithArticle(
                        value
                    )
                }.",
                path,
                context
            )
        }

        val size = value.list.size
        // Example: with length 3 and an array of 2, the message reads "exactly 3 items, but found
        // 2."
        if (length != null && size != length) {
            return MatchResult.failure(
                "The matcher expected the array to contain exactly ${
                    formatCount(
                        length
                    )
                }, but found $size.",
                path,
                context
            )
        }

        // The bounds are inclusive, so minLength 2 accepts an array of size 2.
        if (minLength != null && size < minLength) {
            return MatchResult.failure(
                "The matcher expected the array to contain at least ${
                    formatCount(
                        minLength
                    )
                }, but found $size.",
                path,
                context
            )
        }

        if (maxLength != null && size > maxLength) {
            return MatchResult.failure(
                "The matcher expected the array to contain at most ${
                    formatCount(
                        maxLength
                    )
                }, but found $size.",
                path,
                context
            )
        }

        return MatchResult.Success(context)
    }

    /**
     * The pattern is returned as given and the resolver is not consulted.
     */
    override fun withResolvedPattern(pattern: Pattern, resolver: Resolver): Pattern {
        return pattern
    }
}
