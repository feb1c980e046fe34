/*
 * Models an executable workflow step and supplies the run logic its implementations share. run
 * first places the step's raw context under its stepId and merges in earlier step outputs. It then
 * checks every success criterion and executes either the onSuccess or the onFailure actions.
 * Everything is packed into an ExecutionResult through buildOutcome. Any exception along the way
 * is caught and turned into a failed ExecutionResult instead of propagating. captureOutputs
 * separately projects a context through the declared output expressions.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.flow.CriteriaResult
import io.ralraro.arazzo.internal.flow.ExecutionResult
import io.ralraro.arazzo.internal.flow.RunContext
import io.ralraro.arazzo.internal.parser.models.ArazzoExpression
import io.ralraro.arazzo.internal.parser.models.RequestBodyObject
import io.ralraro.arazzo.internal.report.ActionExecutionResult
import io.ralraro.arazzo.internal.valuewalk.PathReader
import io.ralraro.core.Dictionary
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue

sealed interface ArazzoStep {
    val stepId: String
    val operationId: String?
    val operationRef: String?
    val workflowId: String?
    val requestBody: RequestBodyObject?
    val description: String?
    val parameters: List<Parameter>
    val successCriteria: List<SuccessCriterion>
    val onSuccess: List<ArazzoSuccessAction>
    val onFailure: List<FailureAction>
    val outputs: Map<String, ArazzoExpression>
    val payloadBuilder: OperationResolver<*, *>
    val timeout: Long?
    val dependsOn: List<String>?
    val resolver: Resolver
    val isRetryable: Boolean

    fun copyWith(parameters: List<Parameter>, onSuccess: List<ArazzoSuccessAction>, onFailure: List<FailureAction>): ArazzoStep

    fun execute(workflow: Workflow, context: RunContext): ExecutionResult

    fun toDictionary(context: RunContext): Dictionary

    fun withAction(action: Action): ArazzoStep

    /**
     * Builds a new context that holds only the declared outputs, keyed by output name. An
     * expression that cannot be read from context.json is logged and yields NullValue, so one bad
     * path never aborts the whole capture.
     */
    fun captureOutputs(context: RunContext): RunContext {
        return RunContext(JSONObjectValue(outputs.mapValues { entry ->
            runCatching {
                pathReader.getByPath(context.json, entry.value.strip())
            }.getOrElse {
                consoleLog("Could not store step $stepId output, missing value: ${entry.value}, defaulting to null")
                NullValue
            }
        }))
    }

    fun run(
        workflow: Workflow,
        inputs: RunContext,
        stepOutputs: RunContext,
        context: RunContext,
        startedAt: String?,
        startedAtMillis: Long?,
        endedAt: String?,
        endedAtMillis: Long?
    ): ExecutionResult = runCatching {
        // This scoped copy is what the result reports as its inputs, while the merged
        // scopedContext becomes its outputs.
        val scopedStepOutputs = inputs.withStepOutputs(stepId, context.json)
        val scopedContext = scopedStepOutputs.merge(stepOutputs)
        val evaluatedCriteria = evaluateCriteria(scopedContext)
        // With no success criteria the list is empty and all() returns true, so such a step counts
        // as successful.
        val allCriteriaMet = evaluatedCriteria.all { it.isSatisfied }
        val results = collectActions(allCriteriaMet, workflow, scopedContext)
        val result = if (allCriteriaMet) Result.Success()
        else Result.Failure("Criteria not met").withStep(this)
        buildOutcome(
            workflow,
            result,
            scopedStepOutputs,
            startedAt,
            startedAtMillis,
            endedAt,
            endedAtMillis,
            results,
            evaluatedCriteria,
            scopedContext
        )
    }.getOrElse {
        // On an exception the original inputs are reported as both inputs and outputs, because
        // buildOutcome falls back to inputs when stepOutputs is null. No action results or
        // criteria are attached.
        consoleLog(exceptionCauseMessage(it))
        buildOutcome(
            workflow,
            Result.Failure(exceptionCauseMessage(it)),
            inputs,
            startedAt,
            startedAtMillis,
            endedAt,
            endedAtMillis,
        )
    }

    /**
     * Assembles every ExecutionResult for this step. outputs defaults to inputs when no separate
     * stepOutputs are given, and the timing values pass through unchanged.
     */
    fun buildOutcome(
        workflow: Workflow,
        result: Result,
        inputs: RunContext,
        startedAt: String?,
        startedAtMillis: Long?,
        endedAt: String?,
        endedAtMillis: Long?,
        results: List<ActionExecutionResult> = emptyList(),
        evaluatedCriteria: List<CriteriaResult> = emptyList(),
        stepOutputs: RunContext? = null
    ): ExecutionResult = ExecutionResult(
        workflow = workflow,
        step = this,
        result = result,
        outputs = stepOutputs ?: inputs,
        inputs = inputs,
        startedAt = startedAt,
        endedAt = endedAt,
        startedAtMillis = startedAtMillis,
        endedAtMillis = endedAtMillis,
        results = results,
        evaluatedCriteria = evaluatedCriteria,
    )

    /**
     * The returned list puts the branch not taken first, then the executed branch's results. For
     * example, with criteria met, two onFailure actions and one onSuccess action give two recorded
     * entries followed by one executed entry.
     */
    private fun collectActions(
        allCriteriaMet: Boolean,
        workflow: Workflow,
        context: RunContext
    ): List<ActionExecutionResult> {
        val validContext = context.toMap()
        // Actions of the branch not taken are recorded without being executed
        val (declared, results) = if (allCriteriaMet) onFailure to runSuccessActions(workflow, validContext)
        else onSuccess to runFailureActions(workflow, validContext)
        return declared.map { ActionExecutionResult(it) } + results
    }

    private fun runFailureActions(workflow: Workflow, context: Map<String, Any>): List<ActionExecutionResult> {
        // Every failure action is attempted in declaration order. A null from execute means the
        // action did not run, which is logged and still recorded.
        return onFailure.map {
            val executed = it.execute(workflow, this, context)
            if (executed == null) consoleLog("Skipping failure action: ${it.name} because criteria not met")
            ActionExecutionResult(it, executed, null, true)
        }
    }

    private fun runSuccessActions(workflow: Workflow, context: Map<String, Any>): List<ActionExecutionResult> {
        // Same handling as runFailureActions, applied to the success branch.
        return onSuccess.map {
            val executed = it.execute(workflow, this, context)
            if (executed == null) consoleLog("Skipping success action: ${it.name} because criteria not met")
            ActionExecutionResult(it, executed, null, true)
        }
    }

    private fun evaluateCriteria(context: RunContext): List<CriteriaResult> {
        // Each criterion's Result is reduced to a boolean satisfied flag stored alongside the
        // criterion.
        return successCriteria.evaluateAll(this, context.toMap()) { criterion, result ->
            CriteriaResult(criterion, result.isSuccess())
        }
    }

    companion object {
        /**
         * A single PathReader is shared by all steps for output capture.
         */
        private val pathReader = PathReader()
    }
}
