/*
 * Reads the pending-report byte cap from an environment map. A missing variable yields 64 MiB, a
 * positive integer is used as given, and anything else, such as "0" or "abc", throws
 * IllegalArgumentException.
 */
package io.ralraro.enterprise.exec.internal.insights

internal const val DEFAULT_MAX_PENDING_REPORT_BYTES = 64L * 1024 * 1024
internal const val MAX_PENDING_REPORT_BYTES_ENV = "RALRARO_LINT_SERVER_MAX_PENDING_REPORT_BYTES"

internal object ReportLimits {
fun readMaxPendingReportBytes(env: Map<String, String>): Long {
    val raw = env[MAX_PENDING_REPORT_BYTES_ENV] ?: return DEFAULT_MAX_PENDING_REPORT_BYTES
    return raw.toLongOrNull()?.takeIf { it > 0 }
        ?: throw IllegalArgumentException(
            "$MAX_PENDING_REPORT_BYTES_ENV must be a positive integer.",
        )
}
}
