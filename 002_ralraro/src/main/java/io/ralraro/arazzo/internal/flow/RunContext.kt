/*
 * Holds the run's values as one JSON object, and every update returns a new RunContext instead of
 * changing json. Inputs sit under "inputs", step outputs under steps.<id>.outputs and workflow
 * outputs under workflows.<id>.outputs. toMap and getValueAt read that tree through the helpers in
 * the companion, which all instances share.
 */
package io.ralraro.arazzo.internal.flow

import io.ralraro.arazzo.internal.merge.ValueMerger
import io.ralraro.arazzo.internal.valuewalk.MapFlattener
import io.ralraro.arazzo.internal.valuewalk.PathCursor
import io.ralraro.arazzo.internal.valuewalk.PathReader
import io.ralraro.arazzo.internal.valuewalk.ValueInserter
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class RunContext(val json: JSONObjectValue = JSONObjectValue(emptyMap())) {
    companion object Factory {
        private val mapConverter = MapFlattener()
        private val resolver = PathReader()
        private val writer = ValueInserter()
        private val merger: ValueMerger = ValueMerger()

        /**
         * E.g. inputs {a: 1} give the tree {"inputs": {"a": 1}}.
         */
        fun fromInputs(inputs: Map<String, Value>): RunContext = RunContext(JSONObjectValue(mapOf("inputs" to JSONObjectValue(inputs))))
    }

    fun toMap(): Map<String, Any?> {
        val allPaths = mapConverter.flatten(json, prefixCursor = PathCursor(Unit))
        return allPaths
    }

    fun getValueAt(path: String): Value {
        val valueByPath = resolver.getByPath(json, path)
        return valueByPath
    }

    fun merge(other: RunContext): RunContext {
        val mergedJson = merger.merge(json, other.json)
        return RunContext(mergedJson)
    }

    fun withStepOutputs(stepId: String, outputs: JSONObjectValue): RunContext {
        val isNoOutputs = outputs.jsonObject.isEmpty()
        // Empty outputs return this instance unchanged, so no steps.<id> entry is created.
        if (isNoOutputs) return this

        val pathToInsert = "steps.$stepId.outputs"
        // Throws IllegalStateException when the insert does not give back a JSON object.
        return RunContext(json = writer.insert(json, pathToInsert, outputs) as? JSONObjectValue ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}"))
    }

    fun withWorkflowOutputs(workflowId: String, outputs: JSONObjectValue): RunContext {
        val isNoOutputs = outputs.jsonObject.isEmpty()
        if (isNoOutputs) return this

        val pathToInsert = "workflows.$workflowId.outputs"
        return RunContext(json = writer.insert(json, pathToInsert, outputs) as? JSONObjectValue ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}"))
    }
}
