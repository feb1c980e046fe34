/*
 * Loads an Arazzo document and validates the caller's JSON inputs against each workflow's declared
 * inputs. execute builds the document and its input contexts. run then goes through the workflows,
 * and each input context registered under a workflow's id is matched on its own. runAll turns any
 * exception thrown for a workflow or a row into a Failure, so the remaining items still run.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.async.ArazzoDocument
import io.ralraro.arazzo.internal.async.Workflow
import io.ralraro.arazzo.internal.flow.InputContext
import io.ralraro.arazzo.internal.flow.WorkflowContexts
import io.ralraro.core.Result
import io.ralraro.core.utilities.Utilities
import io.ralraro.core.value.JSONObjectValue
import java.io.File

/**
 * Matches each input context of every workflow in a document against
 * that workflow's inputs pattern.
 */
class WorkflowRunner(private val workflow: ArazzoDocument, private val inputs: WorkflowContexts) {

    fun run(): Result = runAll(workflow.specification().workflows()) { runInputs(it) }

    companion object {
        /**
         * Errors while reading the file or building contexts become a single Failure and are not
         * thrown.
         */
        fun execute(file: File, inputs: JSONObjectValue): Result = try {
            val document = ArazzoDocument.fromFile(file)
            val contexts = WorkflowContexts(inputs.jsonObject)
            WorkflowRunner(document, contexts).run()
        } catch (e: Exception) {
            Result.Failure(Utilities.exceptionCauseMessage(e))
        }
    }

    private fun runInputs(workflow: Workflow): Result =
        runAll(inputs.contextsFor(workflow.workflowId()).toList()) { runRow(workflow, it) }

    /**
     * Breadcrumbs are added innermost first: the context name in matchRow, then the workflow id,
     * then INPUT.
     */
    private fun runRow(workflow: Workflow, inputContext: InputContext): Result =
        matchRow(workflow, inputContext)
            .breadCrumb(workflow.workflowId())
            .breadCrumb("INPUT")

    private fun matchRow(workflow: Workflow, inputContext: InputContext): Result =
        workflow.inputsPattern().matches(JSONObjectValue(inputContext.values), workflow.resolver())
            .breadCrumb(inputContext.name)

    /**
     * Exceptions are caught per item, so one failing item still lets the rest produce results.
     */
    private fun <T> runAll(items: List<T>, runItem: (T) -> Result): Result =
        Result.fromResults(items.map { item ->
            try {
                runItem(item)
            } catch (e: Exception) {
                Result.Failure(Utilities.exceptionCauseMessage(e))
            }
        })

}
