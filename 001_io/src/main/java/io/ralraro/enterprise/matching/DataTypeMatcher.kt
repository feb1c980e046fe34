/*
 * Checks the value found at a path against a configured data type pattern, under a strategy that
 * changes how the resolver checks keys. toMatchResult looks the path up in the context and fails
 * if the path can't be extracted or holds no value. Otherwise it matches the value with a resolver
 * adjusted by mode and tags any failure with the path before turning it into a MatchResult.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.breadCrumb

class DataTypeMatcher(
    val path: BreadCrumb = BreadCrumb.from(),
    val pattern: Pattern = NullPattern,
    val mode: PatternMatchStrategy = PatternMatchStrategy.FULL
) : TypeMatcher {
    override fun toMatchResult(context: MatcherContext): MatchResult =
        when (val extracted = context.findByPath(path)) {
            is HasValue -> {
                // A path that resolves but holds no value is reported apart from a path that
                // cannot be extracted at all.
                val value = extracted.value.getOrNull()
                    ?: return MatchResult.failure(
                        "Couldn't find value at path $path",
                        path,
                        context
                    )

                // The strategy, FULL by default, changes key checking on the resolver before
                // matching; the factory sets it from the 'partial' property.
                val resolver = mode.applyKeyCheck(context.resolver)
                val result = pattern.matches(value, resolver)

                val failureOrValue = result.toReturnValue(context)
                // Prefixing the breadcrumb with the path lets a failure name where in the data it
                // happened.
                val failureWithCrumb = failureOrValue.breadCrumb(path.value)
                MatchResult.fromReturnValue(failureWithCrumb, context)
            }
            else -> MatchResult.failure(
                "Couldn't extract path $path",
                path,
                context
            )
        }

    // The configured data type takes the place of the incoming pattern
    override fun withResolvedPattern(pattern: Pattern, resolver: Resolver): Pattern = this.pattern

    /**
     * Only this class can set it, and nothing here does, so it stays false.
     */
    override var isRecursive: Boolean = false
        private set

    override fun children(context: MatcherContext): List<DataTypeMatcher> =
        listOf(this)
}
