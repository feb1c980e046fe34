/*
 * Combines a list of matchers into one Matcher that runs them as a group. Evaluation splits the
 * list into recursive and non-recursive matchers: the non-recursive group runs against the
 * incoming context, and the recursive group starts from the context that group produced. Pattern
 * and value resolution are not combined; they are handed to one primary matcher picked by type
 * priority. With no matchers, the pattern comes back unchanged and value resolution falls to the
 * Matcher default.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value

data class CompositeMatcher(
    val path: BreadCrumb = BreadCrumb.from(),
    val matchers: List<Matcher> = emptyList(),
) : Matcher {
    /**
     * Computed once at construction; an empty matcher list gives false.
     */
    override val isRecursive: Boolean = matchers.any { it.isRecursive }

    override fun resolveChildren(context: MatcherContext): MatchResult {
        return foldChildrenAll(children(context), context) { matcher, ctx -> matcher.toMatchResult(ctx) }
    }

    /**
     * Returning only itself makes resolveChildren fold over a one-item list, so it amounts to
     * calling toMatchResult with the given context.
     */
    override fun children(context: MatcherContext): List<CompositeMatcher> = listOf(this)

    override fun toMatchResult(context: MatcherContext): MatchResult {
        // Non-recursive matchers run first; recursive ones only run once all of those have succeeded
        val (recursive, nonRecursive) = matchers.partition { it.isRecursive }
        val result = foldChildrenAll(nonRecursive, context) { matcher, ctx -> matcher.toMatchResult(ctx) }
        if (result !is MatchResult.MatchSuccess) return result
        // The recursive group receives the context from the non-recursive success, not the
        // original one, so state the earlier matchers set up is visible to it.
        return foldChildren(recursive, result.context) { matcher, ctx -> matcher.toMatchResult(ctx) }
    }

    override fun withResolvedPattern(pattern: Pattern, resolver: Resolver): Pattern {
        return primaryMatcher()?.withResolvedPattern(pattern, resolver) ?: pattern
    }

    override fun resolveValue(pattern: Pattern, context: MatcherResolutionContext): ReturnValue<Value> {
        return primaryMatcher()?.resolveValue(pattern, context) ?: super.resolveValue(pattern, context)
    }

    // Picks the matcher that drives pattern resolution and generation, by type priority
    private fun primaryMatcher(): Matcher? {
        // Example: for [TypeMatcher, PatternMatcher] the PatternMatcher wins despite being listed
        // second. If none of the three types is present, the first entry is used; an empty list
        // gives null.
        return matchers.firstOrNull { it is ValueMatcher }
            ?: matchers.firstOrNull { it is PatternMatcher }
            ?: matchers.firstOrNull { it is TypeMatcher }
            ?: matchers.firstOrNull()
    }
}
