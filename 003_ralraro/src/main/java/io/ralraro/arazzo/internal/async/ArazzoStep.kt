/*
 * Defines the shared behaviour of a workflow step: implementations supply the step's fields and
 * execute, while run turns a finished call into an ExecutionResult. run stores the step's outputs
 * under its stepId, merges the inputs, and checks every success criterion. It then executes either
 * the onSuccess or the onFailure actions and hands everything to build. Any exception inside run
 * yields a failed result built from the unchanged context, with no actions or criteria.
 * resolveOutputs evaluates the outputs map through the single PathReader in the companion object.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.diagram.ActionResult
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.runner.CriteriaResult
import io.ralraro.arazzo.internal.runner.ExecutionContext
import io.ralraro.arazzo.internal.runner.ExecutionResult
import io.ralraro.arazzo.internal.update.PathReader
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.Value
import io.ralraro.license.core.RalraroProtocol

sealed interface ArazzoStep {
    val protocol: RalraroProtocol
    val description: String?
    val stepId: String
    val operationId: String?
    val sourceRef: String?
    val workflowId: String?
    val requestBody: RequestBodyObject?
    val parameters: List<Parameter>
    /**
     * Every criterion must be satisfied for run to count the step as passed; an empty list passes,
     * because all on an empty list is true.
     */
    val successCriteria: List<Criteria>
    val onSuccess: List<ArazzoSuccessAction>
    val onFailure: List<FailureAction>
    val outputs: Map<String, ArazzoExpression>
    val executor: StepExecutor<*, *>
    val timeout: Long?
    val dependsOn: List<String>?
    val resolver: Resolver
    val isOptional: Boolean

    fun withActions(
        parameters: List<Parameter>,
        onSuccess: List<ArazzoSuccessAction>,
        onFailure: List<FailureAction>,
    ): ArazzoStep

    fun execute(workflow: ArazzoWorkflow, context: ExecutionContext): ExecutionResult
    fun withAction(action: Action): ArazzoStep

    /**
     * Builds a fresh context that holds only the output names, each mapped to the value its
     * stripped expression reads from context.json.
     */
    fun resolveOutputs(context: ExecutionContext): ExecutionContext {
        // An output that cannot be resolved is stored as null instead of failing the step
        val resolvedOutputs: Map<String, Value> = outputs.mapValues { (_, expression) ->
            runCatching { evaluator.read(context.json, expression.strip()) }.getOrElse {
                consoleLog("Could not store step $stepId output, missing value: $expression, defaulting to null")
                NullValue
            }
        }
        return ExecutionContext(JSONObjectValue(resolvedOutputs))
    }

    fun run(
        workflow: ArazzoWorkflow,
        context: ExecutionContext,
        inputs: ExecutionContext,
        outputContext: ExecutionContext,
        requestType: RequestType?,
        requestTimeout: Long?,
        responseType: ResponseType?,
        responseTime: Long?
    ): ExecutionResult {
        return kotlin.runCatching {
            // enrichedContext, not newContext, becomes the result's context, so the merged inputs
            // show up only in the streamed values.
            val enrichedContext = context.withStepOutputs(stepId, outputContext.json)
            // Inputs are merged after the step outputs are added, so both the criteria and the
            // actions see both.
            val newContext = enrichedContext.merge(inputs)
            val criteriaResult = evaluateCriteria(newContext)
            val result = criteriaResult.all { it.isSatisfied }

            // Run all the configured actions, successAction triggered on failure criteria are ignored or vice versa
            val collectedActions = collectActions(result, workflow, newContext)
            // A failing result is tagged with this step through withStep, and newContext reaches
            // streamedValues through outputContext.
            build(workflow,
                result = if (result) Result.Success() else Result.Failure("Criteria not met").withStep(this),
                context = enrichedContext,
                requestType = requestType,
                requestTimeout = requestTimeout,
                responseType = responseType,
                responseTime = responseTime,
                criteriaResults = criteriaResult,
                actions = collectedActions,
                outputContext = newContext
            )
        }.getOrElse { e ->
            consoleLog(exceptionCauseMessage(e))
            // The fallback keeps the original context, so streamedValues equals context and the
            // action and criteria lists are empty.
            build(workflow,
                result = Result.Failure(exceptionCauseMessage(e)),
                context = context,
                requestType = requestType,
                requestTimeout = requestTimeout,
                responseType = responseType,
                responseTime = responseTime
            )
        }
    }

    /**
     * run uses this for both outcomes; when outputContext is null, streamedValues and context hold
     * the same ExecutionContext.
     */
    fun build(
        workflow: ArazzoWorkflow,
        result: Result,
        context: ExecutionContext,
        requestType: RequestType?,
        requestTimeout: Long?,
        responseType: ResponseType?,
        responseTime: Long?,
        actions: List<ActionResult> = emptyList(),
        criteriaResults: List<CriteriaResult> = emptyList(),
        outputContext: ExecutionContext? = null
    ): ExecutionResult = ExecutionResult(
        workflow = workflow,
        step = this,
        result = result,
        streamedValues = outputContext ?: context,
        context = context,
        requestType = requestType,
        responseType = responseType,
        requestTimeout = requestTimeout,
        responseTime = responseTime,
        actionResults = actions,
        criteriaResults = criteriaResults
    )

    companion object {
        // One reader is shared by every step and used by resolveOutputs.
        val evaluator: PathReader = PathReader()
    }

    fun collectActions(result: Boolean, workflow: ArazzoWorkflow, newContext: ExecutionContext): List<ActionResult> {
        // When the criteria pass, onSuccess actions are executed through successActions and
        // onFailure actions are only wrapped, unexecuted, in ActionResult; when they fail, the
        // roles swap.
        val (toExecute, toSkip) = (if (result) this.onFailure to this.successActions(workflow, newContext.toMap()) else this.onSuccess to this.failureActions(workflow, newContext.toMap()))
        // The unexecuted actions come first, then the executed ones: passing with 2 onFailure and
        // 1 onSuccess gives 3 entries, and only the last was executed.
        return (toExecute.map { ActionResult(it) } + toSkip)
    }

    /**
     * Each criterion's Result is reduced to a CriteriaResult by evaluateCriterion, against the
     * context as a map.
     */
    private fun evaluateCriteria(context: ExecutionContext): List<CriteriaResult> =
        successCriteria.evaluate(this, context.toMap(), ::evaluateCriterion)

    /**
     * A null result means the action's own criteria did not match; that is logged, but an
     * ActionResult is still recorded.
     */
    private fun failureActions(workflow: ArazzoWorkflow, params: Map<String, Any?>): List<ActionResult> {
        return onFailure.map {
            val result = it.execute(workflow, this, params)
            if (result == null) consoleLog("Skipping failure action: ${it.name} because criteria not met")
            ActionResult(it, result, null, true)
        }
    }

    /**
     * Works like failureActions but over onSuccess, with the same null handling.
     */
    private fun successActions(workflow: ArazzoWorkflow, params: Map<String, Any?>): List<ActionResult> {
        return onSuccess.map {
            val result = it.execute(workflow, this, params)
            if (result == null) consoleLog("Skipping success action: ${it.name} because criteria not met")
            ActionResult(it, result, null, true)
        }
    }

    /**
     * Only whether the Result succeeded is kept; its failure detail is dropped.
     */
    private fun evaluateCriterion(criterion: Criteria, result: Result): CriteriaResult =
        CriteriaResult(criterion, result.isSuccess())
}
