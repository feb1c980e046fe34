/*
 * Bundles everything a workflow test report needs and, when constructed, passes coverage figures
 * to the supplied hooks through onEachListener. Coverage for each workflow is sent first, then the
 * overall percentage from coveragePercent.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.async.ArazzoDocument
import io.ralraro.arazzo.internal.async.ArazzoSpec
import io.ralraro.arazzo.internal.flow.ResultStatus
import kotlin.math.roundToInt

data class ArazzoReportInput(
    val specification: ArazzoDocument,
    val feature: ArazzoSpec,
    val configFilePath: String,
    val testResultRecords: List<ArazzoTestResultRecord>,
    val coverageRows: List<WorkflowCoverageRow>,
    val testStartTime: Long,
    val testEndTime: Long,
    val statistics: ArazzoResultStatistics,
    val allApisInformation: List<ApiInformation>,
    val hooks: List<WorkFlowTestHook> = emptyList()
) {
    init {
        // Only the first row seen for each workflow is reported, because distinctBy keeps the
        // first occurrence.
        hooks.onEachListener { hook ->
            coverageRows.distinctBy { it.workflow }.forEach { row ->
                hook.onWorkflowCoverage(row.workflow, row.coveragePercent)
            }
        }
        hooks.onEachListener { hook -> hook.onFinalCoverage(coveragePercent()) }
    }

    // Share of coverage rows that were not skipped, as a whole percentage.
    fun coveragePercent(): Int {
        if (statistics.totalStepsCount == 0) return 0
        // For example, 3 of 4 rows not skipped gives 75.0, which rounds to 75, and 2 of 3 gives
        // 66.67, which rounds to 67.
        return ((coverageRows.count { it.result != ResultStatus.SKIPPED }) * 100.0 / coverageRows.size).toDouble()
            .roundToInt()
    }
}
