/*
 * Summarizes one spec's coverage from its statistics and per-workflow rows, with a display name
 * and a rounded coverage percentage.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.execution.ResultStatus
import kotlin.math.roundToInt

data class ArazzoSpecCoverageSection(
    val specId: String,
    val specDisplayName: String? = null,
    val statistics: ArazzoResultStatistics,
    val coverageRows: List<WorkflowCoverageRow>
) {
    /**
     * Uses the spec id when no display name was given.
     */
    val displayName: String
        get() = specDisplayName ?: specId

    val coveragePercent: Int
        get() {
            if (coverageRows.isEmpty()) return 0
            val covered = coverageRows.count { it.result != ResultStatus.SKIPPED }
            // Any row that is not SKIPPED counts as covered, so 2 of 3 gives 66.67, rounded to 67.
            return ((covered * 100).toDouble() / coverageRows.size).roundToInt()
        }
}
