/*
 * Accumulates run totals without mutation: each addResult call returns a new copy with one more
 * test, that record's duration added, and one outcome counter raised, while toMap exposes every
 * total by name.
 */
package io.ralraro.arazzo.internal.htmlreport

import io.ralraro.arazzo.internal.diagram.ArazzoTestResultRecord
import io.ralraro.reporter.model.TestResult

data class ResultStatistics(
    val totalCoverage: Int = 0,
    val totalSuccess: Int = 0,
    val totalFailures: Int = 0,
    val totalErrors: Int = 0,
    val totalSkipped: Int = 0,
    val totalTests: Int = 0,
    val totalTimeTaken: Long = 0L,
) {
    fun addResult(record: ArazzoTestResultRecord): ResultStatistics {
        val base = copy(
            totalTests = totalTests + 1,
            totalTimeTaken = totalTimeTaken + record.durationMillis,
        )
        // Outcomes other than Success, Failed or Error count as skipped; for example a NotCovered
        // record taking 40 ms adds one to totalTests and totalSkipped and 40 to totalTimeTaken.
        return when (record.testResult) {
            TestResult.Success -> base.copy(totalSuccess = base.totalSuccess + 1)
            TestResult.Failed -> base.copy(totalFailures = base.totalFailures + 1)
            TestResult.Error -> base.copy(totalErrors = base.totalErrors + 1)
            else -> base.copy(totalSkipped = base.totalSkipped + 1)
        }
    }

    fun toMap(): Map<String, Any> {
        return mapOf(
            "totalCoverage" to totalCoverage,
            "totalSuccess" to totalSuccess,
            "totalFailures" to totalFailures,
            "totalErrors" to totalErrors,
            "totalSkipped" to totalSkipped,
            "totalTests" to totalTests,
            "totalTimeTaken" to totalTimeTaken,
        )
    }
}
