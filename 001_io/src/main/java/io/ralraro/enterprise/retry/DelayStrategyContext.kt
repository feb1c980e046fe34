/*
 * Holds the retry attempt number and an optional value, null by default, for delay strategies.
 */
package io.ralraro.enterprise.retry

data class DelayStrategyContext<T>(val value: T? = null, val attempt: Int)
