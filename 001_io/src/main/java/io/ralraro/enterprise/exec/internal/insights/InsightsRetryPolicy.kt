/*
 * Holds retry settings and rejects invalid values at construction with IllegalArgumentException,
 * whose messages name the matching command-line options.
 */
package io.ralraro.enterprise.exec.internal.insights

data class InsightsRetryPolicy(
    val maxRetries: Int,
    val initialDelaySeconds: Long,
    val multiplier: Double,
) {
    init {
        require(maxRetries >= 0) {
            "--background-job-max-retries must be zero or greater."
        }
        require(initialDelaySeconds > 0) {
            "--background-job-retry-initial-delay-seconds must be greater than zero."
        }
        // isFinite excludes positive infinity, which the >= 1.0 check alone would accept; NaN
        // fails both checks.
        require(multiplier.isFinite() && multiplier >= 1.0) {
            "--background-job-retry-multiplier must be a finite number greater than or equal to 1."
        }
    }
}
