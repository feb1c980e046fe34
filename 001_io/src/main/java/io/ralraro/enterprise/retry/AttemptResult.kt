/*
 * Tells the retry loop after each attempt whether to try again, carrying an optional delay
 * context, or stop with a result.
 */
package io.ralraro.enterprise.retry

sealed interface AttemptResult<Output, DelayContext> {
    data class Continue<Output, DelayContext>(
        val value: DelayContext? = null
    ) : AttemptResult<Output, DelayContext>

    data class Stop<Output, DelayContext>(val value: Output) : AttemptResult<Output, DelayContext>
}
