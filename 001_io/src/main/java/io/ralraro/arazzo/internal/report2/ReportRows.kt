package io.ralraro.arazzo.internal.report2

import io.ralraro.arazzo.internal.execution.ResultStatus
import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.reporter.model.TestResult

/**
 * Counts folded over the test results, one record at a time. totalEndpoints is the number of
 * steps in the specs and is set after the fold; missedEndpoints counts the not-covered results.
 */
data class ReportStats(
    val totalTests: Int = 0,
    val successCount: Int = 0,
    val failedCount: Int = 0,
    val missedEndpoints: Int = 0,
    val totalDuration: Long = 0,
    val totalEndpoints: Int = 0
) {
    val coveragePercent: Int
        get() = if (totalEndpoints <= 0) 0 else ((totalEndpoints - missedEndpoints).coerceAtLeast(0) * 100) / totalEndpoints

    fun accumulate(result: ArazzoTestResultRecord): ReportStats {
        val duration = if (result.requestTime != null && result.responseTime != null) result.responseTime - result.requestTime else 0
        return copy(
            totalTests = totalTests + 1,
            successCount = successCount + if (result.testResult == TestResult.Success) 1 else 0,
            failedCount = failedCount + if (result.testResult == TestResult.Failed || result.testResult == TestResult.Error) 1 else 0,
            missedEndpoints = missedEndpoints + if (result.testResult == TestResult.NotCovered) 1 else 0,
            totalDuration = totalDuration + duration
        )
    }

    fun toMap(): Map<String, Any> = mapOf(
        "totalTests" to totalTests,
        "successCount" to successCount,
        "failedCount" to failedCount,
        "missedEndpoints" to missedEndpoints,
        "totalDuration" to totalDuration,
        "totalEndpoints" to totalEndpoints,
        "coveragePercent" to coveragePercent
    )
}

/**
 * One system under test: the API name, its protocol, its source and the base URL it was reached at.
 */
data class TestResultRow(
    val operation: String,
    val result: String,
    val responseType: String,
    val details: String
) {
    fun toMap(): Map<String, Any> = mapOf(
        "operation" to operation,
        "result" to result,
        "responseType" to responseType,
        "details" to details
    )
}

/**
 * The result names present among a row's test results, so the page can filter rows by status.
 */
data class WorkflowStatusFilter(val statuses: List<String>) {
    fun toMap(): Map<String, Any> = mapOf("statuses" to statuses)

    companion object {
        fun fromResults(results: List<ArazzoTestResultRecord>): WorkflowStatusFilter =
            WorkflowStatusFilter(results.map { it.testResult.name }.distinct())
    }
}

data class WorkflowRow(
    val specFile: String,
    val specCoveragePercentage: Int,
    val workflow: String,
    val step: String,
    val result: ResultStatus,
    val implemented: Boolean,
    val statusFilter: WorkflowStatusFilter,
    val actionCount: Int
) {
    fun toMap(): Map<String, Any> = mapOf(
        "specFile" to specFile,
        "specCoveragePercentage" to specCoveragePercentage,
        "workflow" to workflow,
        "step" to step,
        "result" to result.label,
        "implemented" to implemented,
        "statusFilter" to statusFilter.toMap(),
        "actionCount" to actionCount
    )
}

data class OperationRow(
    val specId: String,
    val specTitle: String,
    val specKey: String,
    val rows: List<WorkflowRow>
) {
    fun toMap(): Map<String, Any> = mapOf(
        "specId" to specId,
        "specTitle" to specTitle,
        "specKey" to specKey,
        "rows" to rows.map { it.toMap() }
    )
}
