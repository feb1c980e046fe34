/*
 * Computes retry waits in milliseconds from a context holding an attempt number and an optional
 * value. ExponentialBackOff doubles a base delay per attempt. RespectRetryAfter prefers the
 * response's Retry-After header and otherwise asks a fallback strategy with the same attempt.
 * minimumDelay gives a floor, which is zero unless a usable header is present.
 */
package io.ralraro.enterprise.retry

import io.ktor.http.HttpHeaders
import io.ktor.http.fromHttpToGmtDate
import io.ralraro.core.HttpResponse
import io.ralraro.core.getCaseInsensitive
import java.time.Instant
import kotlin.math.pow

sealed interface DelayStrategy<T> {
    fun delayFor(context: DelayStrategyContext<T>): Long
    fun minimumDelay(context: DelayStrategyContext<T>): Long = 0L

    data class ExponentialBackOff(private val baseDelay: Long = 1000L) : DelayStrategy<Unit> {
        override fun delayFor(context: DelayStrategyContext<Unit>): Long {
            // With base 1000 and attempt 3 this gives 1000 * 8 = 8000; attempt 0 gives the base
            // delay itself.
            return baseDelay * 2.0.pow(context.attempt).toLong()
        }
    }

    @Suppress("unused")
    data class RespectRetryAfter(private val baseDelay: Long = 1000L, private val fallBackStrategy: DelayStrategy<Unit> = ExponentialBackOff(baseDelay)) : DelayStrategy<HttpResponse?> {
        override fun delayFor(context: DelayStrategyContext<HttpResponse?>): Long {
            val delay = context.value?.parseRetryAfter()
            // The fallback gets a Unit context, so only the attempt number carries over.
            return delay ?: fallBackStrategy.delayFor(DelayStrategyContext(Unit, context.attempt))
        }

        override fun minimumDelay(context: DelayStrategyContext<HttpResponse?>): Long {
            return context.value?.parseRetryAfter() ?: 0L
        }

        // Retry-After holds either a number of seconds or a date; the result is in milliseconds
        private fun HttpResponse.parseRetryAfter(): Long? {
            val response = this.headers?.getCaseInsensitive(HttpHeaders.RetryAfter)?.value
            return response?.run {
                // Negative numbers are not treated as seconds; "120" returns 120000 directly from
                // parseRetryAfter through the non-local return.
                this.toLongOrNull()
                    ?.takeIf { it >= 0L }
                    ?.let { return it * 1000 }

                runCatching {
                    // An HTTP date is tried first, then an ISO-8601 instant; if both fail the
                    // outer runCatching yields null, and a date in the past gives 0.
                    val dateInMilliSeconds = runCatching { this.fromHttpToGmtDate().timestamp }.getOrElse {
                        Instant.parse(this).toEpochMilli()
                    }
                    val now = Instant.now().toEpochMilli()
                    (dateInMilliSeconds - now).coerceAtLeast(0)
                }.getOrNull()

            }
        }

    }
}
