package io.ralraro.enterprise.exec.internal.insights

import java.time.Instant

/** Point-in-time observation of the queue. */
data class InsightsQueueSnapshot(
    val state: String,
    val lastSuccessfulDeliveryAt: Instant?,
    val publishedReportCount: Long,
    val publishedBatchCount: Long,
    val unpublishedReports: List<InsightsRequestStatus>,
)
