/*
 * Holds step and workflow totals with their missed and partially missed counts.
 */
package io.ralraro.arazzo.internal.report

data class ArazzoResultStatistics(
    val totalStepsCount: Int,
    val missedStepsCount: Int,
    val totalWorkflows: Int,
    val missedWorkflowsCount: Int,
    val partiallyMissedWorkflowsCount: Int
)
