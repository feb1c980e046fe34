package io.ralraro.enterprise.exec.internal.insights

import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToLong

/** Delay before attempt number `attempt+1`, 1-indexed, so `attempt = 1` yields the initial delay. */
internal object RetryBackoff {
fun backoffDelay(
    retryPolicy: InsightsRetryPolicy,
    attempt: Int,
): Duration {
    // Attempts below 1 count as 1; e.g. initial 2 s, multiplier 3, attempt 3 gives 2 × 3² = 18 s.
    val delaySeconds =
        retryPolicy.initialDelaySeconds * retryPolicy.multiplier.pow(max(attempt - 1, 0))
    // Infinite, NaN or too-large delays saturate at Long.MAX_VALUE milliseconds instead of
    // overflowing.
    return if (!delaySeconds.isFinite() || delaySeconds >= Long.MAX_VALUE / 1_000.0) {
        Duration.ofMillis(Long.MAX_VALUE)
    } else {
        // A negative delay becomes zero.
        Duration.ofMillis(max((delaySeconds * 1_000.0).roundToLong(), 0L))
    }
}

/** Converts [duration] to positive nanoseconds, clamping to `[0, Long.MAX_VALUE / 4]`. */
fun toNanos(duration: Duration): Long {
    if (duration.isNegative || duration.isZero) return 0L
    val maxNanos = Long.MAX_VALUE / 4
    // From this many seconds on, the nanosecond total would overflow a Long.
    if (duration.seconds >= Long.MAX_VALUE / 1_000_000_000L) return maxNanos
    val total = duration.seconds * 1_000_000_000L + duration.nano
    // E.g. 1.5 s gives 1,500,000,000 ns, far below the cap.
    return total.coerceAtMost(maxNanos)
}

/** Converts [duration] to milliseconds, never less than 1. */
fun toMillis(duration: Duration): Long = max(TimeUnit.NANOSECONDS.toMillis(toNanos(duration)), 1L)
}
