/*
 * Computes retry delays that grow by a fixed increment on each attempt, with an optional cap,
 * returned in milliseconds.
 */
package io.ralraro.async.internal.dlq.retry

import com.fasterxml.jackson.annotation.JsonProperty

data class LinearBackoffRetryStrategy(
    @param:JsonProperty("initialDelaySeconds") @field:JsonProperty("initialDelaySeconds") val initialDelaySeconds: Int,
    @param:JsonProperty("incrementSeconds") @field:JsonProperty("incrementSeconds") val incrementSeconds: Int,
    @param:JsonProperty("maxDelaySeconds") @field:JsonProperty("maxDelaySeconds") val maxDelaySeconds: Int? = null,
) : RetryStrategy {
    override val type: RetryStrategyType = RetryStrategyType.LINEAR

    override fun computeDelay(attempt: Int): Long {
        // Attempt 1 gives the initial delay. For example, initial 5, increment 3 and attempt 4
        // give 5 + 9 = 14 seconds.
        val delay = initialDelaySeconds + incrementSeconds * (attempt - 1)
        // A cap of 10 would turn 14 into 10, giving 10000 ms, and with no cap the delay is used as
        // computed.
        val cap = maxDelaySeconds?.toLong() ?: Long.MAX_VALUE
        return minOf(delay.toLong(), cap) * 1000
    }
}
