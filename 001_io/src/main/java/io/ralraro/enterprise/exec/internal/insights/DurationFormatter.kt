/*
 * Converts nanoseconds to truncated milliseconds and formats them for display.
 */
package io.ralraro.enterprise.exec.internal.insights

object DurationFormatter {
    fun toMillis(nanos: Long): Long = nanos / 1_000_000

    fun formatDuration(millis: Long): String = when {
        // For example, 1500 gives 1.500s and 999 gives 999ms; Locale.ROOT keeps the decimal point
        // a dot.
        millis >= 1000 -> String.format(java.util.Locale.ROOT, "%.3fs", millis / 1000.0)
        else -> "${millis}ms"
    }
}
