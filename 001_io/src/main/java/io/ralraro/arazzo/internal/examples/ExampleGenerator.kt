/*
 * Builds step examples for each input context by running the action group's workflows in order and
 * then encoding an identifier for each partial example. For each context, the workflows are folded
 * so that the JSON left by one workflow becomes the starting value of the next. Before that JSON
 * is passed on, the workflow's outputs are written under outputs keys. Within a workflow, the
 * steps are also folded, so each step receives the context and the examples produced so far. A
 * step that fails or hits the license rate limit leaves the context and examples unchanged, so
 * later steps still run.
 */
package io.ralraro.arazzo.internal.examples

import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.execution.InputContexts
import io.ralraro.arazzo.internal.step.ActionGroup
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.toArazzoExpressions
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.license.core.LicenseRateLimitExceededException
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import java.io.File

class ExampleGenerator(
    private val arazzoSpec: ActionGroup,
    inputFile: File
) {
    private val fileLoader: InputContexts = InputContexts(inputFile)

    fun generateExamples(): List<StepExample<ArazzoStep>> {
        // The sequence is lazy, so calling toList is what actually runs every license check and
        // step.
        return buildWorkflowSequence()
            .flatMap { (workflowId, partial) -> expandStep(workflowId, partial) }
            .toList()
    }

    private fun buildWorkflowSequence(): Sequence<Pair<String, PartialExample<ArazzoStep>>> {
        return fileLoader.contextsForWorkflows(arazzoSpec.steps.map { it.workflowId }).flatMap { inputContext ->
            // Each workflow starts from the context value left behind by the previous one
            arazzoSpec.steps.fold(
                emptyList<Pair<String, PartialExample<ArazzoStep>>>() to inputContext.toJsonObject(),
            ) { (accumulator, lastContextValue), workflow ->
                val baseContext = ExtendedContext(
                    workflowId = workflow.workflowId,
                    base = inputContext,
                    contextValue = lastContextValue,
                )
                consoleLog("Generating Examples for Workflow ${workflow.workflowId}, Context: ${baseContext.baseName}")
                val (generatedContext, updatedExamples) = generateWorkflowSteps(workflow, baseContext)
                val finalContext = applyWorkflowOutputs(generatedContext, workflow)
                (accumulator + updatedExamples.map { example -> workflow.workflowId to example }) to finalContext.toJSON()
            }.first
        }
    }

    private fun expandStep(workflowId: String, partialExample: PartialExample<ArazzoStep>): List<StepExample<ArazzoStep>> {
        // Workflow id, context name and step ids are encoded into one identifier, which is handed
        // to toExamples for every example of this partial.
        val identifier = IdentityCodec.encode(workflowId, partialExample.contextName, partialExample.stepIds)
        return partialExample.toExamples(identifier)
    }

    private fun applyWorkflowOutputs(context: ExtendedContext, workflow: ArazzoWorkflow): ExtendedContext {
        // Outputs are folded in order, so a later output expression can read a value written by an
        // earlier one. An expression that throws is skipped and the context is kept unchanged.
        return workflow.outputs.toArazzoExpressions().entries.fold(context) { acc, (outputKey, outputExpression) ->
            runCatching {
                val resolvedValue = acc.lookupValue(outputExpression.strip())
                acc.withValue("outputs.$outputKey", resolvedValue)
            }.getOrElse { acc }
        }
    }

    private fun generateWorkflowSteps(
        workflow: ArazzoWorkflow,
        context: ExtendedContext,
    ): Pair<ExtendedContext, List<PartialExample<ArazzoStep>>> {
        return workflow.steps.fold(context to emptyList()) { (currentContext, previousSteps), step ->
            consoleLog("Generating Examples for Step ${step.stepId}")
            try {
                // The use is recorded before the step runs, so a step counts against the limit
                // even when its generation then fails.
                LicenseResolver.utilize(
                    LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_GENERATED,
                    tags = listOf(),
                )

                generateStep(step, workflow, currentContext, previousSteps)
            } catch (e: LicenseRateLimitExceededException) {
                consoleLog(e)
                consoleLog("Failed to generate for Step ${step.stepId}, License Limit Exceeded\n")
                currentContext to previousSteps
            }
        }
    }

    private fun generateStep(
        step: ArazzoStep,
        workflow: ArazzoWorkflow,
        context: ExtendedContext,
        previous: List<PartialExample<ArazzoStep>>
    ): Pair<ExtendedContext, List<PartialExample<ArazzoStep>>> {
        // Conditions are evaluated against the context as it stands before this step.
        val conditionResolver = ConditionResolver(evaluationContext = ExpressionEvaluation(context))
        val runner = StepRunner.create(workflow, step, conditionResolver)

        // Any other failure is logged only at debug level. The step's input context and examples
        // are then returned as its result.
        return runCatching { runner.run(context, previous) }
            .getOrElse { failure ->
                logger.debug(failure, "Failed to generate Examples for Step ${step.stepId}")
                Pair(context, previous)
            }
    }
}
