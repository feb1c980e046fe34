/*
 * Tallies result records into per-outcome counts and renders them as a map, with an extra flag for
 * whether outcomes are mixed.
 */
package io.ralraro.arazzo.internal.htmlreport

import io.ralraro.arazzo.internal.diagram.ArazzoTestResultRecord
import io.ralraro.reporter.model.TestResult

data class RowCount(
    val total: Int,
    val success: Int,
    val failed: Int,
    val error: Int,
    val skipped: Int,
) {
    companion object {
        /**
         * Buckets count exact matches, so outcomes outside the four listed add to total only; an
         * empty list yields all zeros.
         */
        fun fromResults(results: List<ArazzoTestResultRecord>): RowCount {
            return RowCount(
                total = results.size,
                success = results.count { it.testResult == TestResult.Success },
                failed = results.count { it.testResult == TestResult.Failed },
                error = results.count { it.testResult == TestResult.Error },
                skipped = results.count { it.testResult == TestResult.NotCovered },
            )
        }
    }

    fun toMap(): Map<String, Any> {
        // For example success 3, failed 1 and the rest 0 gives two non-zero buckets, so mixed is
        // true; one bucket or none gives false.
        val nonZeroBucketCount = listOf(success, failed, error, skipped).count { it > 0 }
        return mapOf(
            "total" to total,
            "success" to success,
            "failed" to failed,
            "error" to error,
            "skipped" to skipped,
            "mixed" to (nonZeroBucketCount > 1) // mixed if more than one bucket is non-zero
        )
    }
}
