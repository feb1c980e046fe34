/*
 * Summarises a list of result records into per-outcome counts for one table row; toMap adds a
 * mixed flag.
 */
package io.ralraro.arazzo.internal.report2

import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.reporter.model.TestResult

data class RowCount(
    val total: Int,
    val success: Int,
    val failed: Int,
    val error: Int,
    val skipped: Int
) {
    companion object {
        /**
         * total is the list size, while skipped counts only NotCovered records, so other outcomes
         * add to total alone; an empty list gives all zeros.
         */
        fun fromResults(results: List<ArazzoTestResultRecord>): RowCount = RowCount(
            total = results.size,
            success = results.count { it.testResult2 == TestResult.Success },
            failed = results.count { it.testResult2 == TestResult.Failed },
            error = results.count { it.testResult2 == TestResult.Error },
            skipped = results.count { it.testResult2 == TestResult.NotCovered }
        )
    }

    /**
     * Example: success 3, failed 0, error 1 and skipped 0 gives two non-zero counts, so mixed is
     * true; a single kind or all zeros gives false.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "total" to total,
        "success" to success,
        "failed" to failed,
        "error" to error,
        "skipped" to skipped,
        // true when more than one kind of outcome has a non-zero count
        "mixed" to listOf(success, failed, error, skipped).count { it > 0 }.let { it > 1 }
    )
}
