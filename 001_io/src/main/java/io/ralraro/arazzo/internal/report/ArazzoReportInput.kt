/*
 * Holds everything needed to render an Arazzo test report and, when constructed, pushes coverage
 * figures to the registered hooks. The init block makes two passes over the hooks. The first
 * reports coverage for each workflow, and the second reports the overall percentage from
 * coveragePercentage. summarizeByWorkflow regroups the coverage rows by spec file and recomputes
 * statistics from that spec's result records.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.arazzo.external.onEachListener
import io.ralraro.arazzo.internal.execution.ResultStatus
import kotlin.math.roundToInt

data class ArazzoReportInput(
    val testEndTime: Long,
    val testStartTime: Long,
    val configFilePath: String,
    val statistics: ArazzoResultStatistics,
    val coverageRows: List<WorkflowCoverageRow>,
    val allApisInformation: List<ApiInformation>,
    val hooks: List<WorkFlowTestHook> = emptyList(),
    val testResultRecords: List<ArazzoTestResultRecord>,
    val specSources: List<ArazzoReportSpecSource> = emptyList(),
    val workflowOutputs: List<ArazzoWorkflowOutput> = emptyList(),
) {

    /**
     * These notifications run while the object is still being built and pass this. They only read
     * properties from the primary constructor, which Kotlin has already assigned before init runs.
     */
    init {
        hooks.onEachListener { hook: WorkFlowTestHook ->
            notifyWorkflowCoverage(coverageReport = this, workflowTestHook = hook)
        }

        hooks.onEachListener { hook: WorkFlowTestHook ->
            notifyFinalCoverage(coverageReport = this, workflowTestHook = hook)

        }
    }

    fun coveragePercentage(): Int {
        if (statistics.totalStepsCount == 0) return 0
        val totalSteps: Int = coverageRows.size
        val coveredCount: Int = coverageRows.count { row ->
            row.result != ResultStatus.SKIPPED
        }
        // Rows that were not skipped count as covered. With 4 rows and 3 covered, 300 / 4.0 gives
        // 75.0, returned as 75; with 2 of 3 covered, 66.67 is returned as 67.
        val percentage: Double = (coveredCount * 100) / totalSteps.toDouble()
        return percentage.roundToInt()
    }

    /** Coverage sections grouped by spec file, each with statistics from that spec's test result records. */
    fun summarizeByWorkflow(): List<ArazzoSpecCoverageSection> =
        coverageRows.groupBy { it.specFile }.map { (specId, rows) ->
            val recordsPertainingToSpec: List<ArazzoTestResultRecord> = testResultRecords.filter { it.specId == specId }
            val specStatistics: ArazzoResultStatistics = computeStatistics(recordsPertainingToSpec)
            // The section label is taken from the first row of the spec's group, so if rows in one
            // spec carry different labels, only the first is shown.
            ArazzoSpecCoverageSection(specId, rows.firstOrNull()?.label, specStatistics, rows)
        }

    fun findSpecSource(specId: String): ArazzoReportSpecSource? =
        specSources.firstOrNull { it.specId == specId }

    private fun notifyWorkflowCoverage(
        coverageReport: ArazzoReportInput,
        workflowTestHook: WorkFlowTestHook
    ) {
        // Rows are deduplicated per spec and workflow pair, so each workflow is reported once with
        // the percentage shared by its rows. Only the workflow id is passed, so the same workflow
        // name in two specs produces two calls with the same id.
        coverageReport.coverageRows
            .distinctBy { it.specFile to it.workflow }
            .forEach { row: WorkflowCoverageRow ->
                workflowTestHook.onWorkflowCoverage(
                    workflowId = row.workflow,
                    coverage = row.coveragePercent
                )
            }
    }

    private fun notifyFinalCoverage(
        coverageReport: ArazzoReportInput,
        workflowTestHook: WorkFlowTestHook
    ) {
        workflowTestHook.onFinalCoverage(
            coverage = coverageReport.coveragePercentage()
        )
    }
}

typealias CoverageReport = ArazzoReportInput
