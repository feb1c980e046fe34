/*
 * Validates an Arazzo document by checking its inputs file, then running every step of every
 * workflow through a step validator. runAll visits items in order and threads a ValidationContext
 * forward, so outputs stored by one step are visible to later steps. Each workflow merges its
 * input schema into the context before its steps run. All results are combined into one Result,
 * with breadcrumbs naming the workflow and the step.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.async.ArazzoStep
import io.ralraro.arazzo.internal.async.ArazzoWorkflow
import io.ralraro.arazzo.internal.async.AsyncStep
import io.ralraro.arazzo.internal.async.HttpStep
import io.ralraro.arazzo.internal.path.invokeAllToResults
import io.ralraro.arazzo.internal.runner.WorkflowInputs
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.utilities.Flags
import java.io.File

class ArazzoWorkflowRunner(private val document: ArazzoSpecification, inputFile: File? = null) {
    private val specification = document.buildWorkflowGroup()
    private val resolver = specification.toResolver()
    /**
     * The resolver is copied with ArazzoMismatchMessages so that failures use the specification's
     * wording.
     */
    private val scope = ValidationContext(resolver = resolver.copy(mismatchMessages = ArazzoMismatchMessages))

    // Input file: explicit argument, then the ARAZZO_INPUT_FILE flag, then "<spec name>_input.json" next to the spec
    private val inputs = WorkflowInputs(inputFile ?: Flags.getStringValue("ARAZZO_INPUT_FILE")?.let { File(it) } ?: document.file.resolveSibling("${document.file.nameWithoutExtension}_input.json"))

    fun execute(): Result {
        // Input validation runs separately, and a failure here does not stop workflow validation;
        // both results are combined at the end.
        val inputsResult = ExampleMatcher(document, inputs).validate()
        // The top level passes a blank contextTitle, so the key is just "ARAZZO-SPEC"; .second
        // discards the final context.
        val workflowResult = runAll(specification.steps, "ARAZZO-SPEC", "", scope) { context, workflow ->
            runWorkflow(workflow, context)
        }.second
        return Result.fromResults(listOf(inputsResult, workflowResult))
    }

    private fun runWorkflow(workflow: ArazzoWorkflow, context: ValidationContext): Pair<ValidationContext, Result> {
        // Wraps the workflow's inputs under a single "inputs" key before merging them into the
        // inherited context.
        val inputsSchema = JSONObjectPattern(mapOf("inputs" to workflow.inputs))
        val workflowContext = context.merge(ValidationContext(workflow.resolver, inputsSchema))
        return runAll(workflow.steps, "WORKFLOW", workflow.workflowId, workflowContext) { stepContext, step ->
            runStep(step, stepContext)
        }
    }

    private fun runStep(step: ArazzoStep, context: ValidationContext): Pair<ValidationContext, Result> {
        val validator = when (step) {
            is HttpStep -> HttpStepValidator(step)
            is AsyncStep -> ArazzoStepValidator(step)
        }
        // All seven checks run against the same incoming context, and their results are combined
        // and tagged with the step id and then STEP_KEY.
        val result = Result.fromResults(
            listOf(
                validator::validateOperation,
                validator::validateParameters,
                validator::validateRequestBody,
                validator::validateSuccessCriteria,
                validator::validateOnSuccess,
                validator::validateOnFailure,
                validator::validateOutputs,
            ).invokeAllToResults { check -> check(context) }
        ).breadCrumb(step.stepId).breadCrumb(STEP_KEY)
        // Outputs are stored only after the checks run; if storing throws, the step's report is
        // raised as a ContractException that keeps the original cause.
        val nextContext = runCatching {
            validator.storeOutputs(context)
        }.getOrElse { e ->
            throw ContractException(result.reportString(), exceptionCause = e)
        }
        return nextContext to result
    }

    // Threads the context through each item in order and merges the collected results under "title.contextTitle"
    private fun <T, U> runAll(section: List<U>, title: String, contextTitle: String, context: T, block: (T, U) -> Pair<T, Result>): Pair<T, Result> {
        // Each block receives the context returned for the previous item, so the order of the
        // section matters.
        var currentContext = context
        val results = section.map { item ->
            val (nextContext, result) = block(currentContext, item)
            currentContext = nextContext
            result
        }
        // An empty section yields a plain Success with no breadcrumb.
        if (results.isEmpty()) {
            return currentContext to Result.Success()
        }
        val combined = Result.fromResults(results)
        // For example, title "WORKFLOW" with contextTitle "pay" gives the key "WORKFLOW.pay".
        val key = contextTitle.takeIf { it.isNotBlank() }?.let { "$title.$it" } ?: title
        // A blank key leaves the combined result without a breadcrumb.
        return currentContext to (key.takeIf { it.isNotBlank() }?.let(combined::breadCrumb) ?: combined)
    }
}
