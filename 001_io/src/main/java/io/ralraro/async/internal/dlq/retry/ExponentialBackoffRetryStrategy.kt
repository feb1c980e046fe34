/*
 * Computes retry delays that grow by a multiplier on each attempt, with an optional cap, and
 * returns them in milliseconds.
 */
package io.ralraro.async.internal.dlq.retry

import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.math.min
import kotlin.math.pow

data class ExponentialBackoffRetryStrategy(
    @param:JsonProperty("initialDelaySeconds") @field:JsonProperty("initialDelaySeconds") val initialDelaySeconds: Int,
    @param:JsonProperty("multiplier") @field:JsonProperty("multiplier") val multiplier: Int,
    @param:JsonProperty("maxDelaySeconds") @field:JsonProperty("maxDelaySeconds") val maxDelaySeconds: Int? = null,
) : RetryStrategy {
    override val type: RetryStrategyType = RetryStrategyType.EXPONENTIAL

    override fun computeDelay(attempt: Int): Long {
        // The product is in seconds until the final multiplication. For example, initial 2,
        // multiplier 3 and attempt 3 give 2 × 3² = 18.
        val delayInMs = (initialDelaySeconds * multiplier.toDouble().pow((attempt - 1).toDouble())).toLong()
        // With no `maxDelaySeconds` there is no cap, and a cap of 10 would reduce 18 to 10, giving
        // 10000 ms.
        val cap = maxDelaySeconds?.toLong() ?: Long.MAX_VALUE
        return min(delayInMs, cap) * 1000
    }
}
