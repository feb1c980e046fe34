/*
 * Parses a root JSON object keyed by workflow into lists of InputContext and hands out contexts
 * with default inputs merged in. The root key DEFAULT is a single context whose inputs apply to
 * every workflow; each other key maps context names to JSON objects. At construction, those global
 * defaults are merged under each workflow's own DEFAULT context to give resolvedInputs.
 * contextsFor overlays each context on these, and contextsForWorkflows regroups the results of
 * several workflows by context name.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.merge.ConflictPolicy
import io.ralraro.arazzo.internal.merge.ValueMerger
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import java.io.File

class InputContexts(inputs: Map<String, Value>) {
    /**
     * Any root or context value that is not a JSON object fails the matching require with
     * IllegalArgumentException.
     */
    private val contextsByWorkflow: Map<String, List<InputContext>> = inputs.mapValues { (key, value) ->
        if (key == DEFAULT_WORKFLOW) {
            require(value is JSONObjectValue) { "DEFAULT root must be a JSON object" }
            // The DEFAULT root becomes one context named DEFAULT, keyed by workflow DEFAULT, so it
            // carries no assertion.
            listOf(InputContext.create(key, DEFAULT_WORKFLOW, value))
        } else {
            require(value is JSONObjectValue) { "Workflow '$key' must be a JSON object" }
            value.jsonObject.map { (contextName, contextData) ->
                require(contextData is JSONObjectValue) { "Context '$contextName' in '$key' must be a JSON object" }
                InputContext.create(key, contextName, contextData)
            }
        }
    }
    /**
     * Global defaults are the inputs of the DEFAULT root, or empty when the root lacks that key.
     */
    private val defaultInputs: Map<String, Value> = contextsByWorkflow[DEFAULT_WORKFLOW]
        ?.firstOrNull { it.contextName == DEFAULT_WORKFLOW }
        ?.inputsFor(DEFAULT_WORKFLOW)
        ?: emptyMap()
    /**
     * Example: DEFAULT {a:1,b:2} and a DEFAULT context {b:3} in workflow w resolve to {a:1,b:3}
     * for w. The DEFAULT key gets an entry here too.
     */
    private val resolvedInputs: Map<String, Map<String, Value>> = contextsByWorkflow.mapValues { (workflow, contexts) ->
        val defaultContext = contexts.firstOrNull { it.contextName == DEFAULT_WORKFLOW }
        mergeInputs(defaultInputs, defaultContext?.inputsFor(workflow) ?: emptyMap())
    }

    /**
     * A root that is not a JSON object raises ClassCastException before any workflow is read.
     */
    constructor(file: File): this(file.readValue().let { value ->
        if (value !is JSONObjectValue) {
            throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${value::class.simpleName}")
        }
        value.jsonObject
    })

    fun contextsFor(workflow: String): Sequence<InputContext> {
        val contexts = contextsByWorkflow[workflow] ?: emptyList()
        // A workflow missing from the root falls back to the global defaults; this local shadows
        // the property of the same name.
        val defaultInputs = resolvedInputs[workflow] ?: defaultInputs

        // The lazy sequence merges each context over the resolved inputs only while it is
        // iterated. A workflow with no contexts still yields one DEFAULT context, so this sequence
        // is never empty.
        return contexts.asSequence().map { context ->
            withResolvedInputs(workflow, defaultInputs, context)
        }.ifEmpty {
            defaultSequence(workflow, defaultInputs)
        }
    }

    /**
     * By default this covers every root key except DEFAULT.
     */
    fun contextsForWorkflows(workflows: List<String> = contextsByWorkflow.keys.filter { it != DEFAULT_WORKFLOW }): Sequence<InputContext> {
        val contextsByName = workflows.associateWith { workflow ->
            contextsFor(workflow).associateBy { it.contextName }
        }
        // Context names are collected in first-seen order, one combined context per name. Since
        // contextsFor never comes back empty, the fallback below runs only for an empty workflow
        // list.
        val names = contextsByName.values.flatMap { it.keys }.distinct()

        return names.asSequence().map { contextName ->
            buildContexts(contextsByName, contextName)
        }.ifEmpty {
            emptyContextSequence()
        }
    }

    private fun mergeInputs(base: Map<String, Value>, overlay: Map<String, Value>): Map<String, Value> {
        return defaultMerger.mergeObjects(JSONObjectValue(base), JSONObjectValue(overlay)).jsonObject
    }

    /**
     * A workflow lacking the named context uses its DEFAULT context's already-merged inputs, or
     * nothing.
     */
    private fun resolveInputs(contexts: Map<String, InputContext>, contextName: String, workflow: String): Map<String, Value> {
        return contexts[contextName]?.inputsFor(workflow)
            ?: contexts[DEFAULT_WORKFLOW]?.inputsFor(workflow)
            ?: emptyMap()
    }

    /**
     * Unlike inputs, assertions have no DEFAULT fallback, so a workflow without the named context
     * adds none.
     */
    private fun findAssertion(contexts: Map<String, InputContext>, contextName: String, workflow: String): InputAssert? {
        return contexts[contextName]?.assertionFor(workflow)
    }

    private fun withResolvedInputs(workflow: String, inputs: Map<String, Value>, context: InputContext): InputContext {
        return context.copy(
            workflowInputs = mapOf(workflow to mergeInputs(inputs, context.inputsFor(workflow)))
        )
    }

    private fun defaultSequence(workflow: String, inputs: Map<String, Value>): Sequence<InputContext> {
        return sequenceOf(
            InputContext(
                contextName = DEFAULT_WORKFLOW,
                workflowInputs = mapOf(workflow to inputs),
                workflowAssertions = emptyMap()
            )
        )
    }

    private fun buildContexts(contexts: Map<String, Map<String, InputContext>>, contextName: String): InputContext {
        // Example: if w1 has contexts DEFAULT and bad and w2 has only DEFAULT, then "bad" gets
        // w1's bad inputs, w2's DEFAULT inputs and only w1's assertion.
        val inputs = contexts.mapValues { (workflow, workflowContexts) -> resolveInputs(workflowContexts, contextName, workflow) }
        val assertions = contexts.mapNotNull { (workflow, workflowContexts) ->
            findAssertion(workflowContexts, contextName, workflow)?.let { workflow to it }
        }.toMap()
        return InputContext(
            contextName = contextName,
            workflowInputs = inputs,
            workflowAssertions = assertions
        )
    }

    private fun emptyContextSequence(): Sequence<InputContext> {
        return sequenceOf(
            InputContext(
                contextName = DEFAULT_WORKFLOW,
                workflowInputs = emptyMap(),
                workflowAssertions = emptyMap()
            )
        )
    }

    companion object {
        const val DEFAULT_WORKFLOW = "DEFAULT"
        /**
         * PREFER_RIGHT lets the overlay, passed second by mergeInputs, win on keys present in both
         * maps.
         */
        private val defaultMerger = ValueMerger(conflictPolicy = ConflictPolicy.PREFER_RIGHT)
    }
}
