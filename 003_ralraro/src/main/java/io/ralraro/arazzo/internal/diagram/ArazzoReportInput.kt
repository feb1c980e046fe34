/*
 * Bundles the data a test report is built from and, on construction, passes coverage to the hooks:
 * per-workflow percentages first, then an overall percentage counting rows not SKIPPED.
 */
package io.ralraro.arazzo.internal.diagram

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.async.ResolverGroup
import io.ralraro.arazzo.internal.runner.TestResultStatus
import kotlin.math.roundToInt

data class ArazzoReportInput(
    val specification: ArazzoSpecification,
    val feature: ResolverGroup,
    val configFilePath: String,
    val testResultRecords: List<ArazzoTestResultRecord>,
    val coverageRows: List<CoverageRow2>,
    val testStartTime: Long,
    val testEndTime: Long,
    val statistics: ArazzoResultStatistics,
    val allApisInformation: List<ApiInformation>,
    val hooks: List<WorkFlowTestHook> = emptyList()
) {
    init {
        // distinctBy keeps the first row per workflow, so a repeated workflow is reported once
        // with that row's percentage.
        hooks.onEachListener { hook ->
            coverageRows.distinctBy { it.workflow }.forEach { row ->
                hook.onWorkflowCoverage(row.workflow, row.percentage)
            }
        }
        hooks.onEachListener {
            it.onFinalCoverage(computeCoveragePercent())
        }
    }

    fun computeCoveragePercent(): Int {
        return when (statistics.totalStepsCount) {
            // No counted steps yields 0 whatever the rows hold.
            0 -> 0
            else -> {
                val margin = coverageRows.size
                // Example: 3 non-skipped of 4 rows gives 100*3/4 = 75; integer division makes 2 of
                // 3 give 66.
                val passedWorkflowCount = coverageRows.count { it.result != TestResultStatus.SKIPPED }
                (100*(passedWorkflowCount)/margin).toDouble().roundToInt()
            }
        }
    }
}
