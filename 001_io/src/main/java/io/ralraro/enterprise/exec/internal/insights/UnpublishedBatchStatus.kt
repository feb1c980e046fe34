/*
 * Groups per-specification report statuses under one request, repository and optional build id.
 */
package io.ralraro.enterprise.exec.internal.insights

internal data class UnpublishedBatchStatus(
    val requestId: String,
    val repoUrl: String,
    val buildId: String?,
    val specifications: List<InsightsReportStatus>,
)
