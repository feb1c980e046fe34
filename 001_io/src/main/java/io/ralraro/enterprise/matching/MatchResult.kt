package io.ralraro.enterprise.matching

import io.ralraro.core.BreadCrumb
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue

/**
 * Outcome of running matchers against a context: a success carrying the updated context, a
 * failure, or a collecting state whose matchers have been used up.
 */
sealed class MatchResult {
    abstract val context: MatcherContext

    fun currentContext(): MatcherContext = context

    fun value(): MatcherContext = context

    fun result(): MatchResult = this

    data class MatchSuccess(override val context: MatcherContext) : MatchResult()

    data class Collecting(override val context: MatcherContext) : MatchResult()

    data class MatchFailure(override val context: MatcherContext, val failure: Result.Failure) : MatchResult() {
        fun toResult(): Result = failure
    }

    fun message(): String = (this as? MatchFailure)?.failure?.reportString().orEmpty()

    // A failure stops the chain; otherwise the next result wins, and a collecting chain stays
    // collecting unless the next result fails.
    fun then(next: MatchResult): MatchResult = when (this) {
        is MatchFailure -> this
        is MatchSuccess -> next
        is Collecting -> if (next is MatchFailure) next else Collecting(next.context)
    }

    // Merges every result: any failure wins, and a success after collecting ends collection.
    fun collect(next: MatchResult): MatchResult = when {
        this is MatchFailure -> this
        next is MatchFailure -> next
        next is MatchSuccess -> MatchSuccess(next.context)
        else -> Collecting(next.context)
    }

    companion object MatchResultFactory {
        val factory: MatchResultFactory get() = this

        fun Success(context: MatcherContext): MatchResult = MatchSuccess(context)

        fun failure(message: String, path: BreadCrumb, context: MatcherContext): MatchResult =
            MatchFailure(context, Result.Failure(message, breadCrumb = context.prefixPath(path).value))

        // A repetition whose count is already reached is exhausted and keeps collecting.
        fun from(returnValue: ReturnValue<*>, context: MatcherContext, exhausted: Boolean = false): MatchResult =
            if (exhausted) Collecting(context) else fromReturnValue(returnValue, context)

        fun fromReturnValue(returnValue: ReturnValue<*>, context: MatcherContext): MatchResult = when (returnValue) {
            is HasValue -> MatchSuccess(returnValue.value as? MatcherContext ?: context)
            else -> MatchFailure(context, (returnValue as ReturnFailure).toFailure())
        }
    }
}
