/*
 * Nests result records by workflow id, then by step id. Kotlin's groupBy keeps first-seen key
 * order and the records' input order.
 */
package io.ralraro.arazzo.internal.diagram

fun List<ArazzoTestResultRecord>.groupByWorkflowAndStep(): Map<String, Map<String, List<ArazzoTestResultRecord>>> {
    return this
        .groupBy { it.workflow }
        .mapValues { (_, workflowResults) ->
            workflowResults.groupBy { it.step }
        }
}
