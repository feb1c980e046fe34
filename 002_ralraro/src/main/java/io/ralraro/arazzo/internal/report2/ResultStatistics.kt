/*
 * Accumulates report totals without mutation: each addResult call returns a new copy with the test
 * count, total time and one outcome counter advanced, and toMap exposes the totals under their
 * property names.
 */
package io.ralraro.arazzo.internal.report2

import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.reporter.model.TestResult

data class ResultStatistics(
    val totalCoverage: Int = 0,
    val totalSuccess: Int = 0,
    val totalFailures: Int = 0,
    val totalErrors: Int = 0,
    val totalSkipped: Int = 0,
    val totalTests: Int = 0,
    val totalTimeTaken: Long = 0,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "totalCoverage" to totalCoverage,
        "totalSuccess" to totalSuccess,
        "totalFailures" to totalFailures,
        "totalErrors" to totalErrors,
        "totalSkipped" to totalSkipped,
        "totalTests" to totalTests,
        "totalTimeTaken" to totalTimeTaken
    )

    fun addResult(result: ArazzoTestResultRecord): ResultStatistics {
        // Every record adds one test and its duration, whatever its outcome.
        val updated = copy(totalTests = totalTests + 1, totalTimeTaken = totalTimeTaken + result.duration)
        // Any outcome other than Success, Failed or Error counts as skipped, so from the zero
        // defaults the four counters sum to totalTests.
        return when (result.testResult2) {
            TestResult.Success -> updated.copy(totalSuccess = totalSuccess + 1)
            TestResult.Failed -> updated.copy(totalFailures = totalFailures + 1)
            TestResult.Error -> updated.copy(totalErrors = totalErrors + 1)
            else -> updated.copy(totalSkipped = totalSkipped + 1)
        }
    }
}
