/*
 * Step and workflow counts; a zero totalStepsCount makes the report's coverage percent zero.
 */
package io.ralraro.arazzo.internal.diagram

data class ArazzoResultStatistics(
    val totalStepsCount: Int,
    val missedStepsCount: Int,
    val totalWorkflows: Int,
    val missedWorkflowsCount: Int,
    val partiallyMissedWorkflowsCount: Int
)
