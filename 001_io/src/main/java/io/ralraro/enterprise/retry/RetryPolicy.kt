/*
 * Calls an attempt function up to maxAttempts times, numbering attempts from 1. Between tries it
 * sleeps for a delay that the strategy computes from the context each Continue carries. An initial
 * context triggers one minimum delay before the first try. A Stop returns its value at once, and a
 * Continue on the last try returns onExhausted instead.
 */
package io.ralraro.enterprise.retry

import io.ralraro.core.log.logger

class RetryPolicy<Output, DelayContext>(
    private val delayPolicy: DelayStrategy<DelayContext?>,
    private val maxAttempts: Int = 3,
    private val sleeper: Sleeper = defaultSleeper
) {
    fun run(
        onExhausted: (Int) -> Output,
        initialContext: DelayContext? = null,
        attempt: (Int) -> AttemptResult<Output, DelayContext>
    ): Output {
        // The initial delay uses minimumDelay, not delayFor, with index 0, and is skipped when the
        // initial context is null.
        initialContext?.let(::applyInitialDelay)

        (0 until maxAttempts).forEach { i ->
            // An attempt that throws, other than by interrupt, is logged and treated as one that
            // asks for another try
            val outcome = runCatching { attempt(i + 1) }.getOrElse {
                if (it is InterruptedException) throw it
                logger.log("Attempt ${i + 1}/$maxAttempts failed: $it")
                AttemptResult.Continue()
            }
            when (outcome) {
                is AttemptResult.Stop -> return outcome.value
                is AttemptResult.Continue -> {
                    // There is no sleep after the final try: with maxAttempts 3, a Continue at i =
                    // 2 returns onExhausted(3).
                    if (i == maxAttempts - 1) {
                        return onExhausted(maxAttempts)
                    }

                    // i is the zero-based index of the attempt just made. A thrown attempt gives a
                    // null context here.
                    val delay = delayPolicy.delayFor(DelayStrategyContext(outcome.value, i))
                    logger.log("Sleeping for ${delay}ms (attempt ${i + 2}/$maxAttempts)")
                    sleeper.sleep(delay)
                }
            }
        }
        // This is reached only when maxAttempts is zero or less, because then the loop runs no
        // attempt and error throws IllegalStateException.
        error("Unreachable")
    }

    private fun applyInitialDelay(context: DelayContext) {
        val delay = delayPolicy.minimumDelay(DelayStrategyContext(context, 0))
        if (delay > 0) {
            logger.log("Sleeping for initial delay of ${delay}ms")
            sleeper.sleep(delay)
        }
    }
}
