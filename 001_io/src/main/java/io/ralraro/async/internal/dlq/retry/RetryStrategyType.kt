/*
 * The labels match the JSON type names and appear in the waiting log.
 */
package io.ralraro.async.internal.dlq.retry

enum class RetryStrategyType(val label: String) {
    EXPONENTIAL("exponential"),
    LINEAR("linear"),
    FIXED("fixed")
}
