/*
 * Checks that the list at a path holds enough entries, then lets a repetition strategy produce the
 * next matching context. toMatchResult records the minimum count with atLeastTimes and reads the
 * value at the path. It asks the strategy's atLeast for a yes or no, then merges that answer with
 * the strategy's evaluate result through MatchResult.from. A missing path or a null value ends in
 * a failure that carries the path.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnFailure

data class RepetitionMatcher(
    val path: BreadCrumb = BreadCrumb.from(),
    val times: Int = -1,
    val strategy: RepetitionStrategy = RepetitionStrategy.ANY,
): Matcher {
    /**
     * Recursive whenever a count was set, meaning any times other than -1.
     */
    override val isRecursive: Boolean
        get() = times != -1

    override fun children(isMatching: MatcherContext): List<Matcher> = listOf(this)

    // A count of -1 means no repetition was requested, so matching simply continues
    override fun toMatchResult(context: MatcherContext): MatchResult = when (times) {
        -1 -> MatchResult.MatchSuccess(context)
        else -> {
            val updatedContext = context.atLeastTimes(times)
            when (val rawValue = updatedContext.findByPath(path)) {
                is HasValue -> {
                    // A value that is present but null is treated like a missing one.
                    val currentValue = rawValue.value.getOrNull()
                    if (currentValue == null) {
                        MatchResult.failure("Couldn't find value at path $path", path, updatedContext)
                    } else {
                        // A failed count check is passed on as the match failure, and evaluate is
                        // not called.
                        when (val satisfied = strategy.atLeast(path, currentValue, context, times)) {
                            is HasValue -> MatchResult.from(
                                strategy.evaluate(path, currentValue, updatedContext),
                                updatedContext,
                                satisfied.value,
                            )
                            is HasFailure, is HasException -> MatchResult.from((satisfied as ReturnFailure).cast<MatcherContext>(), updatedContext)
                        }
                    }
                }
                is HasFailure, is HasException -> MatchResult.failure("Couldn't extract path $path", path, updatedContext)
            }
        }
    }

    override fun withResolvedPattern(pattern: Pattern, resolver: Resolver): Pattern = pattern
}
