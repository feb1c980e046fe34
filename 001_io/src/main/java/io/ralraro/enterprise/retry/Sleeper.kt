/*
 * Pauses between retries; RetryPolicy accepts any implementation and uses defaultSleeper by
 * default.
 */
package io.ralraro.enterprise.retry

interface Sleeper {
    fun sleep(millis: Long)
}
