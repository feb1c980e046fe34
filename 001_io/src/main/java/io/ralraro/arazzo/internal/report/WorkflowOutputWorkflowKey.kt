/*
 * Data key identifying a workflow within a spec path, without any scenario.
 */
package io.ralraro.arazzo.internal.report

internal data class WorkflowOutputWorkflowKey(
    val specPath: String,
    val workflowId: String,
)
