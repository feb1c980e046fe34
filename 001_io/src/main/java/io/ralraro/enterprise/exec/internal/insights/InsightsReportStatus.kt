/*
 * Holds one specification's delivery state, its attempt count and optional details of its latest
 * failure.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.time.Instant

data class InsightsReportStatus(
    val specId: String,
    val state: DeliveryState,
    val attemptCount: Int,
    val lastFailureAt: Instant? = null,
    val lastFailureReason: String? = null,
)
