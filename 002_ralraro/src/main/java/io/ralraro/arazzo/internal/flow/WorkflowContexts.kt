/*
 * Loads input contexts from a JSON object that maps workflow names to context names to values, and
 * layers defaults onto them. The first context of the DEFAULT workflow supplies the global
 * defaults, and each workflow's own DEFAULT context is merged on top of those. contextsFor then
 * merges that result under each of the workflow's contexts. workflowNames instead groups contexts
 * by their key across all workflows.
 */
package io.ralraro.arazzo.internal.flow

import io.ralraro.arazzo.internal.merge.PatternUtils
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

class WorkflowContexts(inputs: Map<String, Value>) {
    constructor(file: File) : this(file.readValue().let { value ->
        value as? JSONObjectValue
            ?: throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${value::class.simpleName}")
    }.jsonObject)

    companion object {
        private val merger = PatternUtils()
        const val DEFAULT_WORKFLOW_NAME = "DEFAULT"
    }

    /**
     * Each workflow and each of its contexts must be a JSON object; otherwise an
     * IllegalArgumentException names the offending key.
     */
    private val workflows: Map<String, List<InputContext>> = inputs.mapValues { (workflowName, value) ->
        if (value !is JSONObjectValue) throw IllegalArgumentException("Workflow '$workflowName' must be a JSON object")
        value.jsonObject.map { (contextName, contextValue) ->
            if (contextValue !is JSONObjectValue) throw IllegalArgumentException("Context '$contextName' in '$workflowName' must be a JSON object")
            InputContext.fromJson(workflowName, contextName, contextValue)
        }
    }
    /**
     * This property must stay after workflows and before mergedValues, since property initializers
     * run in declaration order.
     */
    private val defaultValues = workflows[DEFAULT_WORKFLOW_NAME]?.firstOrNull()?.rawValues() ?: emptyMap()
    private val mergedValues: Map<String, Map<String, Value>> = workflows.mapValues { (_, contexts) ->
        val workflowContext = contexts.firstOrNull { it.rawName() == DEFAULT_WORKFLOW_NAME }
        val values = workflowContext?.rawValues() ?: emptyMap()
        mergeValues(defaultValues, values)
    }

    fun contextsFor(workflow: String): Sequence<InputContext> {
        val contexts = workflows[workflow] ?: emptyList()
        val defaults = mergedValues[workflow] ?: emptyMap()
        return contexts.asSequence().map { applyDefaults(defaults, it) }
    }

    fun workflowNames(): Sequence<InputContext> {
        val workflowNames = workflows.values.flatten().map { it.rawName() }
        return workflowNames.toSet().asSequence().map { mergeWorkflow(it) }
    }

    private fun mergeValues(a: Map<String, Value>, b: Map<String, Value>): Map<String, Value> {
        val aJson = JSONObjectValue(a)
        val bJson = JSONObjectValue(b)
        return merger.merge(aJson, bJson).jsonObject
    }

    private fun applyDefaults(defaults: Map<String, Value>, context: InputContext): InputContext {
        return context.copy(value = mergeValues(defaults, context.rawValues()))
    }

    private fun mergeWorkflow(name: String): InputContext {
        // DEFAULT contexts from every workflow sort first, because false sorts before true and the
        // sort is stable, so the named context's values are merged last. DEFAULT contexts have
        // null assertions, so the assertion comes from the first named match, and a name of
        // DEFAULT yields none.
        val contexts = workflows.values.flatten().filter { it.rawName() == name || it.rawName() == DEFAULT_WORKFLOW_NAME }
            .sortedBy { it.rawName() != DEFAULT_WORKFLOW_NAME }
        val values = contexts.fold(emptyMap<String, Value>()) { acc, ctx -> mergeValues(acc, ctx.rawValues()) }
        val assertion = contexts.firstNotNullOfOrNull { it.rawAssertion() }
        return InputContext(name, values, assertion)
    }
}
