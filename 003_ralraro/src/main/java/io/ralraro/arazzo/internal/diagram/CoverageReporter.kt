/*
 * Turns per-step test records of an Arazzo run into a coverage report. report() resolves the
 * report configuration, falling back to a default with a log message. It then builds one
 * ArazzoReportInput holding the records, per-step rows, summary statistics and the distinct API
 * list. That input goes to each processor from createProcessors, which returns a single
 * CoverageReportProcessor. The row and statistics helpers read only the records passed in and
 * share no mutable state.
 */
package io.ralraro.arazzo.internal.diagram

import io.ralraro.arazzo.external.WorkFlowTestHook
import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.async.ResolverGroup
import io.ralraro.arazzo.internal.runner.TestResultStatus
import io.ralraro.core.ReportConfiguration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.reporter.model.TestResult
import io.ralraro.test.reports.ReportProcessor
import java.io.File
import kotlin.math.roundToInt

class CoverageReporter(
    val specification: ArazzoSpecification,
    val resolverGroup: ResolverGroup,
    val config: RalraroConfig,
    val results: List<ArazzoTestResultRecord>,
    val startTime: Long,
    val endTime: Long,
    val hooks: List<WorkFlowTestHook> = emptyList(),
) {
    fun report() {
        val configuration = reportConfiguration()
        val reportInput = buildInput()
        val processors = createProcessors(reportInput)

        processors.forEach {
            // Each processor receives the config after updateReportConfiguration applies the
            // resolved configuration to it, computed again inside the loop for every processor.
            it.process(config.updateReportConfiguration(configuration))
        }
    }

    private fun createProcessors(input: ArazzoReportInput): List<ReportProcessor<ArazzoReportInput>> {
        return listOf(CoverageReportProcessor(input))
    }

    private fun buildInput(): ArazzoReportInput {
        return ArazzoReportInput(
            specification = specification,
            feature = resolverGroup,
            configFilePath = canonicalConfigPath(),
            testResultRecords = results,
            coverageRows = buildCoverageRows(results),
            testStartTime = startTime,
            testEndTime = endTime,
            statistics = calculateStatistics(results),
            allApisInformation = apiInformations(results),
            hooks = hooks,
        )
    }

    private fun reportConfiguration(): ReportConfiguration = config.report ?: run {
        logger.log("Could not load report configuration, coverage will be calculated but no coverage threshold will be enforced")
        ReportConfiguration.default
    }

    /**
     * A relative configFileName resolves against the process working directory before being made
     * canonical.
     */
    private fun canonicalConfigPath(): String = File(configFileName).canonicalPath

    private fun calculateStatistics(records: List<ArazzoTestResultRecord>): ArazzoResultStatistics {
        // Steps are counted per workflow, so a step name shared by two workflows
        // counts once in each.
        val stepCount = records.distinctBy { it.workflow to it.step }.size
        val groupedByWorkflow = records.groupBy { it.workflow }
        val fullyMissedWorkflowCount = groupedByWorkflow.values.count { entries ->
            entries.all { it.testResult == TestResult.NotCovered }
        }
        // A step is missed only when none of its records cover it.
        val missedStepCount = records.groupBy { it.workflow to it.step }.values.count { entries ->
            entries.all { it.testResult == TestResult.NotCovered }
        }
        // Counts workflows with at least one NotCovered record, which includes the fully missed
        // ones that the subtraction below removes. Example: workflow A all NotCovered, B mixed and
        // C all covered gives 2 - 1 = 1 partially missed.
        val partiallyMissedWorkflowCount = groupedByWorkflow.values.count { entries ->
            entries.any { it.testResult == TestResult.NotCovered }
        }

        return ArazzoResultStatistics(
            totalStepsCount = stepCount,
            missedStepsCount = missedStepCount,
            totalWorkflows = groupedByWorkflow.size,
            missedWorkflowsCount = fullyMissedWorkflowCount,
            partiallyMissedWorkflowsCount = partiallyMissedWorkflowCount - fullyMissedWorkflowCount,
        )
    }

    private fun buildCoverageRows(records: List<ArazzoTestResultRecord>): List<CoverageRow2> {
        // Each workflow maps its steps to their records, and a step counts as covered when at
        // least one of its records is not NotCovered.
        return records.groupByWorkflowAndStep().flatMap { (workflow, steps) ->
            val totalSteps = steps.size
            val coveredSteps = steps.count { it.value.any { test -> test.testResult != TestResult.NotCovered } }
            val workflowCoverage = (coveredSteps * 100 / totalSteps).toDouble().roundToInt()

            // The coverage figure is shown only on the first row of each workflow
            steps.entries.fold(mutableListOf<CoverageRow2>() to true) { (rows, showCoverage), (step, entries) ->
                rows.add(
                    CoverageRow2(
                        workflow = workflow,
                        step = step,
                        percentage = workflowCoverage,
                        showCoverage = showCoverage,
                        result = entries.resultStatus(),
                        stepCount = totalSteps
                    )
                )

                // The fold accumulator pairs the row list with the showCoverage flag. Returning
                // false here leaves only the workflow's first row carrying the figure, and .first
                // then drops the flag.
                rows to false
            }.first
        }
    }

    private fun List<ArazzoTestResultRecord>.resultStatus(): TestResultStatus {
        // Any two differing results make the step MIXED. Otherwise all records share one result,
        // which last() picks. An empty list throws from last().
        if (map { it.testResult }.toSet().size > 1) return TestResultStatus.MIXED
        return when (last().testResult) {
            TestResult.Success -> TestResultStatus.SUCCESS
            TestResult.NotCovered -> TestResultStatus.SKIPPED
            else -> TestResultStatus.FAILED
        }
    }

    private fun apiInformations(records: List<ArazzoTestResultRecord>): List<ApiInformation> {
        // distinct compares with equals, so equal API entries coming from many records appear only
        // once.
        return records.map { it.apiInformation }.distinct()
    }
}
