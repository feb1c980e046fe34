/*
 * Holds one table row of step results for a workflow and flattens it into a string-keyed map, with
 * the result and counts nested as maps of their own.
 */
package io.ralraro.arazzo.internal.report2

import io.ralraro.arazzo.internal.flow.ResultStatus

internal data class ArazzoHtmlRow(
    val coverage: Int,
    val workflow: String,
    val step: String,
    val result: ResultStatus,
    val showWorkflow: Boolean,
    val counts: RowCount,
    val workflowRowSpan: Int
) {
    /**
     * The result is reduced to a map holding only its label, giving it the same single value key
     * shape as ApprovalStatus.toMap.
     */
    fun toMap() =
        mapOf<String, Any>(
            "coverage" to coverage,
            "workflow" to workflow,
            "step" to step,
            "result" to mapOf("value" to result.label),
            "showWorkflow" to showWorkflow,
            "counts" to counts.toMap(),
            "workflowRowSpan" to workflowRowSpan
        )
}
