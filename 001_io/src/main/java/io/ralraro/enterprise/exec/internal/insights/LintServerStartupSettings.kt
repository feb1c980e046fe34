/*
 * Holds the lint server's startup settings and rejects, at construction, a spec size limit or
 * pending report byte limit that is not positive.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.net.URI

internal data class LintServerStartupSettings(
    val jwt: JwtStartupSettings?,
    val allowedConfigRepoUrls: List<URI>,
    val allowedSpecDownloadHosts: List<String>,
    val insightsRetryPolicy: InsightsRetryPolicy,
    val maxSpecSizeCodePoints: Int,
    val maxPendingReportBytes: Long = DEFAULT_MAX_PENDING_REPORT_BYTES,
    val tls: TlsKeyMaterial? = null,
) {
    /**
     * Either failing check throws IllegalArgumentException with its message, so no instance with
     * such a limit can exist.
     */
    init {
        require(maxSpecSizeCodePoints > 0) { "--max-spec-size-code-points must be greater than zero." }
        require(maxPendingReportBytes > 0) {
            "RALRARO_LINT_SERVER_MAX_PENDING_REPORT_BYTES must be a positive integer."
        }
    }
}
