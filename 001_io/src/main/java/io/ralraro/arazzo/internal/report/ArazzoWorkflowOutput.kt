package io.ralraro.arazzo.internal.report

/**
 * The outputs one workflow produced for one input context of one spec.
 */
data class ArazzoWorkflowOutput(
    val specPath: String,
    val workflowId: String,
    val inputContextName: String,
    val resultMap: Map<String, Any?>,
)
