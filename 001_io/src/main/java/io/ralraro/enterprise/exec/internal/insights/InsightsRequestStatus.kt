/*
 * Groups the delivery statuses of each specification under one request, with its repository URL
 * and optional build id.
 */
package io.ralraro.enterprise.exec.internal.insights

data class InsightsRequestStatus(
    val requestId: String,
    val repoUrl: String,
    val buildId: String?,
    val specifications: List<InsightsReportStatus>,
)
