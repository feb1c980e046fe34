/*
 * Holds the JSON state that Arazzo expressions read during a run. It starts with inputs under
 * "inputs", and getValue reads nested values by dotted path. Each with-method and merge returns a
 * new context instead of changing this one. The converter, reader and mergers live in the
 * companion and are shared by all contexts.
 */
package io.ralraro.arazzo.internal.runner

import io.ralraro.arazzo.internal.merge.ValueMerger
import io.ralraro.arazzo.internal.update.NativeValueConverter
import io.ralraro.arazzo.internal.update.NodeMapper
import io.ralraro.arazzo.internal.update.PathReader
import io.ralraro.arazzo.internal.update.ValueVisitorContext
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class ExecutionContext(val json: JSONObjectValue = JSONObjectValue(emptyMap())) {
    fun getValue(key: String): Value = mapper.readPath(json, key)

    /**
     * Converts the whole JSON tree to plain Kotlin values.
     */
    fun toMap(): Map<String, Any?> = converter.convertObject(json, ValueVisitorContext(Unit))

    fun merge(definition: ExecutionContext): ExecutionContext {
        return ExecutionContext(combiner.mergeObject(json, definition.json))
    }

    fun withStepOutputs(stepId: String, outputs: JSONObjectValue): ExecutionContext {
        // Empty outputs return this same context, so no empty steps.<id>.outputs entry is created.
        if (outputs.jsonObject.isEmpty()) return this
        // For stepId "login", outputs are written under steps.login.outputs. A result that is not
        // a JSON object throws an IllegalStateException.
        val result = merger.updateAtPath(json, "steps.$stepId.outputs", outputs) as? JSONObjectValue
            ?: error("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        return ExecutionContext(result)
    }

    fun withWorkflowOutputs(workflowId: String, outputs: JSONObjectValue): ExecutionContext {
        if (outputs.jsonObject.isEmpty()) return this
        val result = merger.updateAtPath(json, "workflows.$workflowId.outputs", outputs) as? JSONObjectValue
            ?: error("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        return ExecutionContext(result)
    }

    companion object Factory {
        private val converter = NativeValueConverter()
        private val mapper = PathReader()
        private val merger = NodeMapper()
        private val combiner = ValueMerger()

        fun ofInputs(inputs: Map<String, Value>): ExecutionContext {
            // ofInputs(mapOf("id" to v)) gives {"inputs": {"id": v}}, so expressions read it as
            // inputs.id.
            val json = JSONObjectValue(mapOf("inputs" to JSONObjectValue(inputs)))
            return ExecutionContext(json)
        }
    }
}
