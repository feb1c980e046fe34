/*
 * Nests records by workflow id, then by step id, keeping each group's encounter order.
 */
package io.ralraro.arazzo.internal.report

internal fun List<ArazzoTestResultRecord>.groupByWorkflowAndStep(): Map<String, Map<String, List<ArazzoTestResultRecord>>> {
    return groupBy { it.workflow }.mapValues { (_, records) ->
        records.groupBy { it.step }
    }
}
