/*
 * Builds input contexts from a JSON object keyed by workflow name, where each workflow maps
 * context names to JSON objects of values. All parsing and merging of defaults happens eagerly in
 * the constructor. Values from DEFAULT entries are merged first through ValueMerger, and the more
 * specific values are merged in after them. contextsFor does this per workflow, while allContexts
 * does it per context name across every workflow.
 */
package io.ralraro.arazzo.internal.runner

import io.ralraro.arazzo.internal.merge.ValueMerger
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

class WorkflowInputs(inputs: Map<String, Value>) {
    companion object {
        const val DEFAULT_WORKFLOW = "DEFAULT"

        private val merger = ValueMerger()
    }

    private val contextsByWorkflow: Map<String, List<InputContext>> = inputs.mapValues { (workflowName, workflow) ->
        require(workflow is JSONObjectValue) { "Workflow '$workflowName' must be a JSON object" }
        workflow.jsonObject.map { (contextName, context) ->
            require(context is JSONObjectValue) { "Context '$contextName' in '$workflowName' must be a JSON object" }
            InputContext.create(workflowName, contextName, context)
        }
    }

    /**
     * Taken from the first context under the DEFAULT workflow, whatever that context is called.
     */
    private val defaultValues: Map<String, Value> = contextsByWorkflow[DEFAULT_WORKFLOW]
        ?.firstOrNull()
        ?.value
        ?: emptyMap()

    /**
     * For each workflow, its own context named DEFAULT is merged after the global defaults.
     */
    private val mergedValuesByWorkflow: Map<String, Map<String, Value>> = contextsByWorkflow.mapValues { (_, contexts) ->
        val values = contexts.firstOrNull { it.contextName == DEFAULT_WORKFLOW }?.value ?: emptyMap()
        mergeValues(defaultValues, values)
    }

    constructor(file: File) : this(readJsonObject(file))

    fun contextsFor(workflowName: String): Sequence<InputContext> {
        val contexts = contextsByWorkflow[workflowName].orEmpty()
        val merged = mergedValuesByWorkflow[workflowName].orEmpty()
        return contexts.asSequence().map { it.copy(value = mergeValues(merged, it.value)) }
    }

    // Each distinct context name, merged with the DEFAULT contexts across all workflows
    fun allContexts(): Sequence<InputContext> {
        // DEFAULT is itself among these names when any workflow has such a context, and it yields
        // a context holding only defaults.
        val names = contextsByWorkflow.values.flatten().map { it.contextName }.toSet()
        return names.asSequence().map { contextName ->
            val contexts = contextsByWorkflow.values.flatten().filter { it.contextName == contextName || it.contextName == DEFAULT_WORKFLOW }
                .sortedBy { it.contextName != DEFAULT_WORKFLOW }
            val values = contexts.fold(emptyMap<String, Value>()) { acc, context ->
                mergeValues(acc, context.value)
            }
            // DEFAULT contexts have no assertion, so this picks the first named context's
            // assertion.
            val assertion = contexts.firstNotNullOfOrNull { it.assert }
            InputContext(contextName, values, assertion)
        }
    }

    private fun mergeValues(first: Map<String, Value>, second: Map<String, Value>): Map<String, Value> {
        return merger.merge(JSONObjectValue(first), JSONObjectValue(second)).jsonObject
    }
}

private fun readJsonObject(file: File): Map<String, Value> {
    val value = readValue(file)
    // Top-level JSON that is not an object is rejected with a ClassCastException.
    if (value !is JSONObjectValue) {
        throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${value::class.simpleName}")
    }
    return value.jsonObject
}
