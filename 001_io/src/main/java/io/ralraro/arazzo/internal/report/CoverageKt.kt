/*
 * Turns per-step test result records into report data: coverage rows, one status per step, and
 * missed counts. Records are keyed by spec, workflow and step, so identical names in different
 * specs stay apart.
 */
package io.ralraro.arazzo.internal.report

import io.ralraro.arazzo.internal.execution.ResultStatus
import io.ralraro.reporter.model.TestResult
import kotlin.math.roundToInt

internal fun computeStatistics(records: List<ArazzoTestResultRecord>): ArazzoResultStatistics {
    // Keys include the spec, so a workflow name reused in two specs counts separately. A step is
    // missed only when none of its records cover it.
    val stepGroups = records.groupBy { ArazzoSpecWorkflowStepKey(specId = it.specId, workflowId = it.workflow, stepId = it.step) }
    val workflowGroups: Map<ArazzoSpecWorkflowKey, List<ArazzoTestResultRecord>> = records.groupBy { ArazzoSpecWorkflowKey(specId = it.specId, workflowId = it.workflow) }

    val stepsCoveredCount: Int = stepGroups.values.count { group -> group.all { it.testResult == TestResult.NotCovered } }
    val workflowsNotCoveredCount: Int = workflowGroups.values.count { group -> group.all { it.testResult == TestResult.NotCovered } }
    // A workflow counts here if any of its records is NotCovered, so fully missed workflows are
    // included and then subtracted below. For example, one all-NotCovered workflow plus one with a
    // single NotCovered step gives 2 - 1 = 1 partially missed.
    val stepCoveredWorkflowCount: Int = workflowGroups.values.count { group -> group.any { it.testResult == TestResult.NotCovered } }

    return ArazzoResultStatistics(
        totalStepsCount = stepGroups.size,
        missedStepsCount = stepsCoveredCount,
        totalWorkflows = workflowGroups.size,
        missedWorkflowsCount = workflowsNotCoveredCount,
        partiallyMissedWorkflowsCount = stepCoveredWorkflowCount - workflowsNotCoveredCount
    )
}

internal fun buildCoverageRows(records: List<ArazzoTestResultRecord>): List<WorkflowCoverageRow> =
    records.groupResults().flatMap { (specFile, wfMap) ->
        wfMap.flatMap { (workflowName, stepMap) ->
            val totalSteps = stepMap.size
            // A step is covered when any of its records has a result other than NotCovered. For
            // example, 1 covered step out of 3 gives 33.33, rounded to 33.
            val coveredSteps = stepMap.count { (_, recs) -> recs.any { it.testResult != TestResult.NotCovered } }
            val coveragePercent = ((coveredSteps * 100).toDouble() / totalSteps).roundToInt()
            // This flag is declared inside the workflow lambda, so it resets for each workflow and
            // only that workflow's first row gets coverageShown.
            var isFirstRowInWorkflow = true
            stepMap.map { (step, recs) ->
                WorkflowCoverageRow(
                    specFile = specFile,
                    label = recs.firstOrNull()?.specDisplayName,
                    workflow = workflowName,
                    step = step,
                    coveragePercent = coveragePercent,
                    result = deriveStatus(recs),
                    coverageShown = isFirstRowInWorkflow,
                    count = totalSteps
                ).also {
                    isFirstRowInWorkflow = false
                }
            }
        }
    }

internal fun deriveStatus(records: List<ArazzoTestResultRecord>): ResultStatus {
    val uniqueTestResults = records.map { it.testResult }.toSet()
    // Any disagreement among the records, such as one Success and one NotCovered, yields MIXED.
    if (uniqueTestResults.size > 1) return ResultStatus.MIXED

    // At this point all records share one result, so the last one stands for the whole group. Any
    // result other than Success or NotCovered maps to FAILED.
    return when (records.last().testResult) {
        TestResult.Success -> ResultStatus.SUCCESS
        TestResult.NotCovered -> ResultStatus.SKIPPED
        else -> ResultStatus.FAILED
    }
}
