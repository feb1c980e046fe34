/*
 * Keeps execution state as one JSON object tree, with each workflow's data under
 * workflows.<name>.inputs, .steps.<step>.outputs and .outputs. Writers return a new context around
 * the root that setAtPath produces, since root is a val. Readers resolve scoped references or
 * convert the tree to plain maps. All instances share one stateless-looking set of helpers from
 * the companion.
 */
package io.ralraro.arazzo.internal.execution

import io.ralraro.arazzo.internal.conversion.ReferenceResolver
import io.ralraro.arazzo.internal.merge.ConflictPolicy
import io.ralraro.arazzo.internal.merge.ValueMerger
import io.ralraro.arazzo.internal.update.Mapper
import io.ralraro.arazzo.internal.update.PathCursor
import io.ralraro.arazzo.internal.update.PathReader
import io.ralraro.arazzo.internal.update.ValueUpdater
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class WorkflowContext(
    val root: JSONObjectValue = JSONObjectValue(emptyMap())
) {
    /**
     * Joins scope and name into one path with qualifyReference, then reads that path from the
     * root.
     */
    fun lookupValue(scope: String, name: String): Value =
        pathReader.readPath(root, ReferenceResolver.qualifyReference(scope, name))

    fun toMap(): Map<String, Any> = mapper.convert(root, PathCursor(Unit))

    /**
     * The resulting map has the root's keys plus top-level inputs, steps and outputs taken from
     * the named workflow.
     */
    fun getWorkflowToMap(workflow: String): Map<String, Any> =
        mapper.convert(getWorkflow(workflow), PathCursor(Unit))

    /**
     * If outputs is not a JSONObjectValue, the as? cast yields null and orEmpty gives an empty
     * map.
     */
    fun getWorkflowOutputs(workflow: String): Map<String, Any> =
        getWorkflow(workflow).jsonObject["outputs"]
            .let { it as? JSONObjectValue }
            ?.let { mapper.convert(it, PathCursor(Unit)) }
            .orEmpty()

    /**
     * This root is the left operand and other's root the right, under the PREFER_RIGHT policy.
     */
    fun merge(other: WorkflowContext): WorkflowContext = WorkflowContext(merger.mergeObjects(root, other.root))

    /**
     * Unlike the output writers, empty inputs are still written as an empty object.
     */
    fun withInputs(workflow: String, inputs: Map<String, Value>): WorkflowContext {
        return WorkflowContext(
            pathWriter.setAtPath(root, "workflows.$workflow.inputs", JSONObjectValue(inputs)) as? JSONObjectValue
                ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        )
    }

    fun withStepOutputs(workflow: String, step: String, outputs: JSONObjectValue): WorkflowContext {
        // Empty outputs return this context unchanged, so no empty object is written.
        if (outputs.jsonObject.isEmpty()) return this
        return WorkflowContext(
            pathWriter.setAtPath(root, "workflows.$workflow.steps.$step.outputs", outputs) as? JSONObjectValue
                ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        )
    }

    fun withWorkflowOutputs(workflow: String, outputs: JSONObjectValue): WorkflowContext {
        if (outputs.jsonObject.isEmpty()) return this
        return WorkflowContext(
            pathWriter.setAtPath(root, "workflows.$workflow.outputs", outputs) as? JSONObjectValue
                ?: throw IllegalStateException("Result cannot be cast to expected type: ${JSONObjectValue::class}")
        )
    }

    // Exposes the workflow's inputs, steps and outputs at the top level of the context
    private fun getWorkflow(name: String): JSONObjectValue {
        // Any failure, including a missing path or a value that is not an object, falls back to an
        // empty object.
        val workflow = runCatching {
            pathReader.readPath(root, "workflows.$name") as JSONObjectValue
        }.getOrElse {
            JSONObjectValue(emptyMap())
        }
        val getOrEmpty = { key: String -> workflow.jsonObject[key] ?: JSONObjectValue(emptyMap()) }
        // Example: root {workflows:{w:{inputs:{a:1}}}} with name w yields the root's keys plus
        // inputs {a:1}, steps {} and outputs {}, replacing same-named top-level keys.
        return root.copy(
            jsonObject = root.jsonObject + mapOf(
                "inputs" to getOrEmpty("inputs"),
                "steps" to getOrEmpty("steps"),
                "outputs" to getOrEmpty("outputs")
            )
        )
    }

    companion object {
        private val mapper = Mapper()
        private val pathReader = PathReader()
        private val pathWriter = ValueUpdater()
        private val merger = ValueMerger(conflictPolicy = ConflictPolicy.PREFER_RIGHT)
    }
}
