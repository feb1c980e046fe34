/*
 * Pairs a workflow identifier with its parsed steps, kept in list order.
 */
package io.ralraro.arazzo.external

data class ParsedWorkflow(
    val workflowId: String,
    val steps: List<ParsedStep>,
)
