/*
 * Data key identifying one named scenario of a workflow within a spec path.
 */
package io.ralraro.arazzo.internal.report

internal data class WorkflowOutputScenarioKey(
    val specPath: String,
    val workflowId: String,
    val scenarioName: String,
)
