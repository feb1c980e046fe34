/*
 * One row of the Arazzo report table, pairing a workflow step with its coverage, result and
 * counts.
 */
package io.ralraro.arazzo.internal.htmlreport

import io.ralraro.arazzo.internal.runner.Output.TestResultStatus

data class ArazzoHtmlRow(
    val coverage: Int,
    val workflow: String,
    val step: String,
    val result: TestResultStatus,
    val showWorkflow: Boolean,
    val counts: RowCount,
    val workflowRowSpan: Int,
) {
    /**
     * Converts the row to template-ready values, nesting the result label and the counts map.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "coverage" to coverage,
        "workflow" to workflow,
        "step" to step,
        "result" to mapOf("value" to result.label),
        "showWorkflow" to showWorkflow,
        "counts" to counts.toMap(),
        "workflowRowSpan" to workflowRowSpan
    )
}
