/*
 * Jackson picks the concrete retry strategy from the JSON "type" property: "exponential", "linear"
 * or "fixed".
 */
package io.ralraro.async.internal.dlq.retry

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type",
)
@JsonSubTypes(
    JsonSubTypes.Type(value = ExponentialBackoffRetryStrategy::class, name = "exponential"),
    JsonSubTypes.Type(value = LinearBackoffRetryStrategy::class, name = "linear"),
    JsonSubTypes.Type(value = FixedDelayRetryStrategy::class, name = "fixed"),
)
sealed interface RetryStrategy {
    val type: RetryStrategyType
    fun computeDelay(attempt: Int): Long
    /**
     * This sums computeDelay for attempts 1 to maxAttempts, and a zero or negative count gives 0.
     */
    fun totalDelay(maxAttempts: Int): Long = (0 until maxAttempts).sumOf { index ->
        computeDelay(index + 1)
    }
}
