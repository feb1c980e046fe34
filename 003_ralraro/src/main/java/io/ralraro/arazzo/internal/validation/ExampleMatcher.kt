/*
 * Checks example workflow inputs against the input schemas of every workflow in an Arazzo
 * specification. validateFile loads the specification, wraps a JSON request as the example source
 * and runs validate. That builds the workflow group, matches each example context registered for a
 * workflow's id against that workflow's inputs, and merges every outcome into one Result.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.runner.InputContext
import io.ralraro.arazzo.internal.runner.WorkflowInputs
import io.ralraro.core.Result
import io.ralraro.core.Result.Companion.fromResults
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import java.io.File

class ExampleMatcher(
    private val workflow: ArazzoSpecification,
    private val exampleSource: WorkflowInputs
) {
    companion object {
        /**
         * Any exception while loading or matching becomes a Failure carrying the exception's cause
         * message, so this never throws.
         */
        fun validateFile(file: File, request: JSONObjectValue): Result {
            return try {
                val specification = ArazzoSpecification.load(file)
                val workflowInput = WorkflowInputs(request.jsonObject)
                val matcher = ExampleMatcher(specification, workflowInput)
                matcher.validate()
            } catch (e: Exception) {
                Result.Failure(exceptionCauseMessage(e))
            }
        }
    }
    fun validate(): Result {
        val group = workflow.buildWorkflowGroup()
        // The lambda parameter shadows the workflow property; it is one workflow from the built
        // group.
        return group.workflows.mapResults { workflow ->
            validateInputs(workflow)
        }
    }

    private fun validateInputs(workflow: ArazzoWorkflow): Result {
        val inputs = exampleSource.contextsFor(workflow.workflowId).toList()
        return inputs.mapResults { input ->
            validateExample(workflow, input)
        }
    }

    private fun validateExample(workflow: ArazzoWorkflow, input: InputContext): Result {
        return matchExample(workflow, input).breadCrumb(workflow.workflowId).breadCrumb("INPUT")
    }

    private fun matchExample(target: ArazzoWorkflow, input: InputContext): Result {
        // An example context's values are matched as one JSON object, using the workflow's own
        // resolver, under a breadcrumb of the context name.
        val matchValue = JSONObjectValue(input.values)
        return target.inputs.matches(matchValue, target.resolver).breadCrumb(input.contextName)
    }

    /**
     * Exceptions are caught per element, so one failing item becomes a Failure and the remaining
     * items are still checked.
     */
    private fun <T> List<T>.mapResults(transform: (T) -> Result): Result {
        return fromResults(this.map {
            try {
                transform(it)
            } catch (e: Exception) {
                Result.Failure(exceptionCauseMessage(e))
            }
        })
    }
}
