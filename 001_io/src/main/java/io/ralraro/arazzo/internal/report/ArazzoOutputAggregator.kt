package io.ralraro.arazzo.internal.report

/**
 * Gathers the workflow outputs for workflow_outputs.json: spec, then workflow, then input context.
 * Every spec and workflow that has test results appears, with an empty map when it produced no
 * outputs.
 */
object ArazzoOutputAggregator {
    fun aggregate(
        outputs: List<ArazzoWorkflowOutput>,
        results: List<ArazzoTestResultRecord>
    ): Map<String, Map<String, Map<String, Map<String, Any?>>>> {
        val aggregated = LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, Map<String, Any?>>>>()
        results.forEach { aggregated.getOrPut(it.specId) { LinkedHashMap() }.getOrPut(it.workflow) { LinkedHashMap() } }
        outputs.forEach {
            aggregated.getOrPut(it.specPath) { LinkedHashMap() }
                .getOrPut(it.workflowId) { LinkedHashMap() }[it.inputContextName] = it.resultMap
        }
        return aggregated
    }
}
