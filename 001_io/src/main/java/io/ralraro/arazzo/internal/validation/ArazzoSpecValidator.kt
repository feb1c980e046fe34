/*
 * Statically checks an Arazzo specification by threading a ValidationContext through every
 * workflow, its steps and its outputs. execute first loads workflow inputs and turns them into
 * named input contexts; each workflow then validates its steps once per input context, merges the
 * resulting contexts and records output patterns before the next workflow runs. Each step is
 * checked by a type-specific StepValidator whose resolveNext yields the context for the following
 * step. foldWithBreadcrumb drives every one of these passes, and dependsOn checks are added to the
 * final combined result.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.execution.InputContext
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.arazzo.internal.step.ArazzoWorkflow
import io.ralraro.arazzo.internal.step.AsyncStep
import io.ralraro.arazzo.internal.step.GraphQLStep
import io.ralraro.arazzo.internal.step.GrpcStep
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.arazzo.internal.step.toArazzoExpressions
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.attempt
import io.ralraro.core.pattern.toFailure
import java.io.File

/**
 * The spec, resolver and base context are derived once at construction and shared by every call to
 * execute.
 */
class ArazzoSpecValidator(
    private val document: ArazzoSpecLoader,
    private val config: ArazzoSettings,
    inputFile: File? = null,
) {
    private val spec = document.toSpecification()
    private val resolver = spec.buildResolver()
    /**
     * Mismatches reported through this base context use ArazzoMismatchMessages in place of the
     * resolver's own messages.
     */
    private val baseContext = ValidationContext(resolver.copy(mismatchMessages = ArazzoMismatchMessages))
    /**
     * Without an explicit file, a spec at flows/order.yaml reads its inputs from
     * flows/order_input.json.
     */
    private val inputFile = inputFile ?: document.file.resolveSibling("${document.file.nameWithoutExtension}_input.json")

    /**
     * An input failure returns at once, so no workflow, step or dependsOn check runs; on success
     * every workflow id gets its contexts from the same inputs handler.
     */
    fun execute(): Result =
        when (val inputResult = WorkflowInputValidator.fromFile(document, inputFile)) {
            is ValidationOutcome.Failure -> inputResult.validationResult
            is ValidationOutcome.Success ->
                inputResult.inputsHandler.contextsForWorkflows(spec.steps.map(ArazzoWorkflow::workflowId)).toList()
                    .let { contexts ->
                        val (_, result) = foldWithBreadcrumb(
                            items = spec.steps,
                            breadcrumb = "ARAZZO-SPEC",
                            initial = spec.steps.fold(baseContext) { acc, workflow -> acc.merge(buildWorkflowPattern(workflow)) },
                        ) { acc, workflow -> runWorkflow(workflow, acc, contexts) }

                        // The context produced by the workflow fold is discarded; only the input,
                        // dependsOn and workflow results are combined.
                        Result.fromResults(listOf(inputResult.validationResult, validateSteps(), result))
                    }
        }

    /**
     * Yields one workflow-level dependsOn result per workflow plus one per step, so two workflows
     * with three and one steps give six results; a spec with no workflows gives Success.
     */
    private fun validateSteps(): Result {
        val validator = DependsOnValidator(document, spec)
        return spec.steps.flatMap { workflow ->
            listOf(validator.validateWorkflowDependsOn(workflow)) + workflow.steps.map { step ->
                validator.validateStepDependsOn(workflow, step)
            }
        }.takeIf(List<Result>::isNotEmpty)?.let(Result::fromResults)?.breadCrumb("ARAZZO-SPEC") ?: Result.Success()
    }

    private fun runWorkflow(
        workflow: ArazzoWorkflow,
        context: ValidationContext,
        contexts: List<InputContext>,
    ): Pair<ValidationContext, Result> {
        // Outputs are resolved against the per-input contexts from step validation, not against
        // the merged context.
        val (workflowContext, workflowResult) = validateWorkflows(workflow, context, contexts)
        val (outputContext, outputResult) = validateOutputs(workflow, workflowContext, workflowResult)
        return outputContext to Result.fromResults(workflowResult.map(ValidatedWorkflowContext::result) + outputResult)
    }

    private fun validateWorkflows(
        workflow: ArazzoWorkflow,
        context: ValidationContext,
        contexts: List<InputContext>,
    ): Pair<ValidationContext, List<ValidatedWorkflowContext>> {
        // The action index and workflow id scope every context used while this workflow's steps
        // run.
        val actionIndex = ActionIndex.forWorkflow(workflow)
        val workflowContext = context.withScopeFunction(workflow.workflowId, actionIndex)

        // Each input context starts from the same scoped context plus its own concrete values, so
        // runs for different inputs do not see each other's changes.
        val results = contexts.map { inputCtx ->
            val baseContextForWorkflow = workflowContext.withConcreteValues(inputCtx.toJsonObject())
            val (validatedContext, result) =
                foldWithBreadcrumb(
                    items = workflow.steps,
                    initial = baseContextForWorkflow,
                    breadcrumb = "WORKFLOW",
                    subBreadcrumb = "${workflow.workflowId}.${inputCtx.contextName}",
                ) { ctx, step -> runStep(step, ctx, workflow) }
            ValidatedWorkflowContext(inputCtx.contextName, validatedContext, result)
        }

        // Merging starts from the incoming unscoped context, and the scope is applied again to the
        // merged result.
        val finalContext = results.fold(context) { acc, r -> acc.merge(r.validationContext) }.withScopeFunction(workflow.workflowId, actionIndex)
        return finalContext to results
    }

    /**
     * Folds over one validated context per input name, adding each one's output patterns and
     * merging it into the accumulating context.
     */
    private fun validateOutputs(workflow: ArazzoWorkflow, context: ValidationContext, workflowResult: List<ValidatedWorkflowContext>): Pair<ValidationContext, List<Result>> {
        return workflowResult.fold(
            context to emptyList()
        ) { (context, results), wf ->
            val (allocatedContext, allocatedResult) = foldWithBreadcrumb(
                items = workflow.outputs.toArazzoExpressions().entries.toList(),
                breadcrumb = "WORKFLOW",
                subBreadcrumb = "${workflow.workflowId}.${wf.contextName}",
                initial = wf.validationContext,
                transform = { ctx, (key, expr) ->
                    try {
                        // Registers the resolved pattern for the trimmed expression under the path
                        // outputs.<key>.
                        ctx.withPattern("outputs.$key", ctx.patternFor(expr.strip())) to Result.Success()
                    } catch (t: Throwable) {
                        // A failing output keeps the context unchanged, so the remaining outputs
                        // are still resolved.
                        ctx to t.toFailure().breadCrumb(key).breadCrumb("OUTPUTS")
                    }
                }
            )

            try {
                // If the merge throws, the context from before this input is kept and the failure
                // is tagged with the input name and workflow id.
                context.merge(allocatedContext) to (results + allocatedResult)
            } catch (problem: Throwable) {
                context to (results + allocatedResult + problem.toFailure().breadCrumb(wf.contextName).breadCrumb(workflow.workflowId).breadCrumb("WORKFLOW"))
            }
        }
    }

    private fun runStep(
        step: ArazzoStep,
        context: ValidationContext,
        workflow: ArazzoWorkflow,
    ): Pair<ValidationContext, Result> {
        // Conditions in this step are evaluated against the context as it stood when the step
        // began.
        val stepConditionResolver = ConditionResolver(evaluationContext = ResolverAdapter(context))
        val executor = attempt(breadCrumb = "STEP.${step.stepId}") { createStepExecutor(step, stepConditionResolver, workflow) }

        // All seven checks receive the same incoming context, so none of them sees changes made by
        // another.
        val results =
            listOf(
                executor::checkStepOutputs,
                executor::checkCriteria,
                executor::checkPayload,
                executor::checkParameters,
                executor::checkSuccess,
                executor::checkFailure,
                executor::checkNext
            ).map { function: (ValidationContext) -> Result ->
                function(context)
            }

        val result = Result.fromResults(results).breadCrumb(step.stepId).breadCrumb("STEP")
        return try {
            // The context returned by resolveNext is handed to the next step; if it throws, the
            // step's incoming context is passed on instead.
            executor.resolveNext(context) to result
        } catch (transpired: Throwable) {
            context to Result.fromResults(listOf(result, transpired.toFailure().breadCrumb(step.stepId).breadCrumb("STEP")))
        }
    }

    private fun createStepExecutor(step: ArazzoStep, conditionResolver: ConditionResolver, workflow: ArazzoWorkflow): StepValidator {
        // HttpStep is the only step kind whose validator also receives the settings and the
        // enclosing workflow.
        return when (step) {
            is AsyncStep -> AsyncStepExecutor(step, conditionResolver)
            is HttpStep -> StepResultValidator(step, config, workflow, conditionResolver)
            is GrpcStep -> GrpcStepValidator(step, conditionResolver)
            is GraphQLStep -> GraphQlStepValidator(step, conditionResolver)
        }
    }

    private fun buildWorkflowPattern(workflow: ArazzoWorkflow): ValidationContext {
        // Builds the nested pattern workflows.<workflowId>.inputs so that input expressions can be
        // resolved from the merged base context.
        return ValidationContext(workflow.resolver, JSONObjectPattern(mapOf("workflows" to JSONObjectPattern(mapOf(workflow.workflowId to JSONObjectPattern(mapOf("inputs" to workflow.inputs)))))))
    }

    // Threads the context through each item; the first thrown problem ends the fold with the context reached so far.
    private fun <T, U> foldWithBreadcrumb(
        items: List<T>,
        initial: U,
        breadcrumb: String,
        subBreadcrumb: String = "",
        transform: (U, T) -> Pair<U, Result>,
    ): Pair<U, Result> {
        // With breadcrumb WORKFLOW and subBreadcrumb wf1.default the chain is
        // WORKFLOW.wf1.default; a blank subBreadcrumb leaves just WORKFLOW.
        val crumChain = subBreadcrumb.takeIf(String::isNotBlank)?.let { "$breadcrumb.${subBreadcrumb}" } ?: breadcrumb
        // The return inside getOrElse exits the whole function, so the failure holds only the
        // thrown problem and drops the results gathered before it.
        val (finalCtx, results) = items.fold(initial to emptyList<Result>()) { (ctx, results), item ->
            runCatching { transform(ctx, item) }.getOrElse { problem ->
                return ctx to problem.toFailure().breadCrumb(crumChain)
            }.let { (newCtx, result) ->
                newCtx to (results + result)
            }
        }
        // An empty item list yields Success with no breadcrumb.
        if (results.isEmpty()) {
            return finalCtx to Result.Success()
        }
        // A blank chain combines the results without adding a breadcrumb.
        return finalCtx.takeUnless { crumChain.isBlank() }?.let {
            it to Result.fromResults(results).breadCrumb(crumChain)
        } ?: (finalCtx to Result.fromResults(results))
    }

    /**
     * Records, per input context name, the context reached after its steps and the combined result
     * of those steps.
     */
    private data class ValidatedWorkflowContext(val contextName: String, val validationContext: ValidationContext, val result: Result)
}
