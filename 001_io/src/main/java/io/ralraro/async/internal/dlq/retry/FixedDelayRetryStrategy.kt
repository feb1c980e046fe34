/*
 * Gives every retry attempt the same delay, converted from seconds to milliseconds.
 */
package io.ralraro.async.internal.dlq.retry

import com.fasterxml.jackson.annotation.JsonProperty

data class FixedDelayRetryStrategy(
    @param:JsonProperty("delaySeconds") @field:JsonProperty("delaySeconds") val delaySeconds: Int,
) : RetryStrategy {
    override val type: RetryStrategyType = RetryStrategyType.FIXED

    /**
     * `attempt` is ignored, so 5 seconds always gives 5000 ms.
     */
    override fun computeDelay(attempt: Int): Long {
        return delaySeconds.toLong() * 1000
    }
}
