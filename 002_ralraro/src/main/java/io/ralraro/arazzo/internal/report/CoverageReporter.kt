/*
 * Turns the recorded step results of an Arazzo test run into a coverage report and hands it to
 * report processors. publishReports first resolves the report configuration, then builds one
 * ArazzoReportInput from the records: per-step table rows, workflow and step counts, and the
 * distinct API descriptions. Records are grouped by workflow and by workflow-step pair throughout,
 * so a step counts as covered when any of its records has a result other than NotCovered.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.arazzo.internal.async.ArazzoDocument
import io.ralraro.arazzo.internal.async.ArazzoSpec
import io.ralraro.core.ReportConfiguration
import io.ralraro.core.ReportConfigurationDetails
import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.arazzo.internal.flow.ResultStatus
import io.ralraro.reporter.model.TestResult
import io.ralraro.test.reports.ReportProcessor
import java.io.File
import kotlin.math.roundToInt

class CoverageReporter(
    val specification: ArazzoDocument,
    val workflows: ArazzoSpec,
    val config: RalraroConfig,
    val steps: List<ArazzoTestResultRecord>,
    val startTime: Long,
    val endTime: Long,
    val hooks: List<WorkFlowTestHook> = emptyList(),
) {

    /**
     * Each processor receives the loaded configuration after it has been passed through
     * config.updateReportConfiguration.
     */
    fun publishReports() {
        val configuration = loadReportConfiguration()
        for (processor in processors(buildContext())) {
            processor.process(config.updateReportConfiguration(configuration))
        }
    }

    /**
     * Only the coverage processor is registered.
     */
    private fun processors(input: ArazzoReportInput): List<ReportProcessor<ArazzoReportInput>> {
        return listOf(CoverageReportProcessor(input))
    }

    private fun buildContext(): ArazzoReportInput {
        val configFilePath = canonicalConfigPath()
        val coverageRows = buildRows(steps)
        val statistics = summarize(steps)
        val allApisInformation = collectApiInfos(steps)
        return ArazzoReportInput(
            specification = specification,
            feature = workflows,
            configFilePath = configFilePath,
            testResultRecords = steps,
            coverageRows = coverageRows,
            testStartTime = startTime,
            testEndTime = endTime,
            statistics = statistics,
            allApisInformation = allApisInformation,
            hooks = hooks,
        )
    }

    /**
     * Without a report section, defaults are used so coverage is still computed; in both branches
     * missing formatters are filled with defaults.
     */
    private fun loadReportConfiguration(): ReportConfiguration {
        val report = config.getReport()
        return when {
            report == null -> {
                logger.log("Could not load report configuration, coverage will be calculated but no coverage threshold will be enforced")
                ReportConfigurationDetails().withDefaultFormattersIfMissing()
            }

            else -> report.withDefaultFormattersIfMissing()
        }
    }

    /**
     * Resolves configFileName against the working directory into an absolute, normalized path;
     * File.canonicalPath can throw IOException.
     */
    private fun canonicalConfigPath(): String {
        return File(configFileName).canonicalPath
    }

    /**
     * Steps are counted per workflow-step pair and workflows by name; a workflow with some but not
     * all of its records NotCovered is partially missed.
     */
    private fun summarize(records: List<ArazzoTestResultRecord>): ArazzoResultStatistics {
        // Steps are keyed by workflow and step name, so a step name shared by two workflows counts
        // once in each.
        val stepGroups = records.groupBy { it.workflow to it.step }
        val workflowGroups = records.groupBy { it.workflow }

        val allNotCovered = workflowGroups.values.count { workflowRecords ->
            workflowRecords.all { it.testResult == TestResult.NotCovered }
        }
        // A step is missed only when none of its records cover it.
        val missedSteps = stepGroups.values.count { stepRecords ->
            stepRecords.all { it.testResult == TestResult.NotCovered }
        }
        // Workflows with at least one NotCovered record include the fully missed ones, so the
        // partial count subtracts them; for example 5 with any and 2 with all gives 3 partially
        // missed.
        val anyNotCovered = workflowGroups.values.count { workflowRecords ->
            workflowRecords.any { it.testResult == TestResult.NotCovered }
        }

        return ArazzoResultStatistics(
            totalStepsCount = stepGroups.size,
            missedStepsCount = missedSteps,
            totalWorkflows = workflowGroups.size,
            missedWorkflowsCount = allNotCovered,
            partiallyMissedWorkflowsCount = anyNotCovered - allNotCovered,
        )
    }

    private fun buildRows(records: List<ArazzoTestResultRecord>): List<WorkflowCoverageRow> {
        val rows = mutableListOf<WorkflowCoverageRow>()

        for ((workflow, stepGroups) in records.groupByWorkflowAndStep()) {
            val scenarioCount = stepGroups.size
            val coveredSteps = stepGroups.values.count { records -> records.any { it.testResult != TestResult.NotCovered } }

            // Coverage is shown only on the first row of each workflow
            var showCoverage = true
            for ((step, stepRecords) in stepGroups) {
                // Share of covered steps in the workflow, identical for every row of it; for
                // example 2 covered out of 3 steps gives 66.67, rounded to 67.
                val coveragePercent = (coveredSteps * 100.0 / scenarioCount).roundToInt()
                rows += WorkflowCoverageRow(
                    workflow = workflow,
                    step = step,
                    coveragePercent = coveragePercent,
                    result = resultOf(stepRecords),
                    coverageKnown = showCoverage,
                    scenarioCount = scenarioCount,
                )
                // Later rows of the same workflow leave the coverage cell blank.
                showCoverage = false
            }
        }

        return rows
    }

    /**
     * Any disagreement among a step's results yields MIXED; otherwise the shared result maps
     * Success to SUCCESS, NotCovered to SKIPPED and everything else to FAILED.
     */
    private fun resultOf(records: List<ArazzoTestResultRecord>): ResultStatus {
        val distinctResults = records.map { it.testResult }.toSet()
        if (distinctResults.size > 1) return ResultStatus.MIXED
        return when (records.last().testResult) {
            TestResult.Success -> ResultStatus.SUCCESS
            TestResult.NotCovered -> ResultStatus.SKIPPED
            else -> ResultStatus.FAILED
        }
    }

    /**
     * Keeps the first occurrence of each equal API description, in record order.
     */
    private fun collectApiInfos(records: List<ArazzoTestResultRecord>): List<ApiInformation> {
        return records.map { it.apiInformation }.distinct()
    }
}
