/*
 * Holds a workflow's evaluation state as a JSON object seeded from the base input context. Reads
 * and writes take references that are first qualified with the workflow id. A write returns a new
 * copy holding the updated object. findStep matches the base context's assertion against a given
 * step and action.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.conversion.ReferenceResolver
import io.ralraro.arazzo.internal.execution.InputAssert
import io.ralraro.arazzo.internal.execution.InputContext
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.FlowAction
import io.ralraro.arazzo.internal.update.PathReader
import io.ralraro.arazzo.internal.update.ValueUpdater
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class ExtendedContext(
    val workflowId: String,
    val base: InputContext,
    private val contextValue: JSONObjectValue = base.toJsonObject()
) {
    val baseName = base.contextName

    fun lookupValue(reference: String): Value {
        return lookup.readPath(contextValue, ReferenceResolver.qualifyReference(reference, workflowId))
    }

    fun withValue(reference: String, value: Value): ExtendedContext {
        val updated = writer.setAtPath(contextValue, ReferenceResolver.qualifyReference(reference, workflowId), value)
        // This throws if the writer returns null or a value that is not a JSON object.
        return copy(contextValue = updated!! as JSONObjectValue)
    }

    fun toJSON(): JSONObjectValue {
        return contextValue
    }

    fun findStep(workflow: ArazzoWorkflow, step: ArazzoStep, action: FlowAction? = null): InputAssert? {
        val assertion = base.assertionFor(workflow.workflowId) ?: return null
        if (assertion.stepId != step.stepId) return null

        // A null action matches only an assertion whose actionId is null; otherwise the action's
        // name must equal actionId.
        if (action?.name != assertion.actionId) return null
        return assertion
    }

    /**
     * One reader and one writer are shared by every instance.
     */
    companion object {
        private val lookup = PathReader()
        private val writer = ValueUpdater()
    }
}
