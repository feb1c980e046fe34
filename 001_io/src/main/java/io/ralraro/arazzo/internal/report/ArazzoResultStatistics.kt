/*
 * Counts of total and missed steps and workflows, plus partially missed workflows.
 */
package io.ralraro.arazzo.internal.report

data class ArazzoResultStatistics(
    val totalStepsCount: Int,
    val missedStepsCount: Int,
    val totalWorkflows: Int,
    val missedWorkflowsCount: Int,
    val partiallyMissedWorkflowsCount: Int
)
