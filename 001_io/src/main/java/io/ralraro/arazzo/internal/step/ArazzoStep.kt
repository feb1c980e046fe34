/*
 * Defines the behaviour shared by all workflow steps. executeStep merges the incoming, output and
 * input contexts, then checks every success criterion against the merged context. The result
 * decides which action branch (onSuccess or onFailure) is resolved, and buildResult packs the
 * outcome, both stores and the action and criteria results into an ExecutionResult.
 * evaluateOutputs turns the step's output expressions into values read from the context root.
 * resolveDependsOn rewrites each dependency into a fully qualified $workflows or
 * $sourceDescriptions reference through formatStepRef.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.external.RequestType
import io.ralraro.arazzo.external.ResponseType
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.execution.CriteriaResult
import io.ralraro.arazzo.internal.execution.ExecutionResult
import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.arazzo.internal.parser.models.OutputValue
import io.ralraro.arazzo.internal.report.ActionExecutionResult
import io.ralraro.arazzo.internal.update.PathReader
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.license.core.RalraroProtocol

/**
 * Sealed, so every implementation must sit in this package and module.
 */
sealed interface ArazzoStep {
    val protocol: RalraroProtocol
    val description: String?
    val stepId: String
    val workflowId: String?
    val parameters: List<StepParameter>
    val successCriteria: List<Criteria>
    val onSuccess: List<ArazzoSuccessAction>
    val onFailure: List<FailureAction>
    val outputs: Map<String, OutputValue>
    val stepDefinition: SourceAdapter<*, *>
    val timeout: Long?
    val dependsOn: List<String>?
    val resolver: Resolver
    val isLenient: Boolean

    companion object {
        /**
         * One PathReader is shared by every step through the companion object, and evaluateOutputs
         * uses it to read output expressions.
         */
        val defaultDescriptor: PathReader = PathReader()
        /**
         * The groups exclude dots, so "$workflows.main.steps.login" yields main and login, while
         * an id containing a dot fails the match and falls through to the plain-name case in
         * resolveDependsOn.
         */
        val workflowStepPattern: Regex =
            "^\\\$workflows\\.([^.]+)\\.steps\\.([^.]+)\$".toRegex()
        /**
         * Matches "$sourceDescriptions.api.wf.steps.s", which carries no "workflows" segment, and
         * captures api, wf and s.
         */
        val sourceStepPattern: Regex =
            "^\\\$sourceDescriptions\\.([^.]+)\\.([^.]+)\\.steps\\.([^.]+)\$".toRegex()
    }

    fun execute(
        workflow: ArazzoWorkflow,
        context: WorkflowContext,
        settings: ArazzoSettings = ArazzoSettings(),
    ): ExecutionResult

    fun withReference(reference: FlowAction): ArazzoStep
    fun withActions(
        parameters: List<StepParameter>,
        onSuccess: List<ArazzoSuccessAction>,
        onFailure: List<FailureAction>,
    ): ArazzoStep

    /**
     * Each output expression is evaluated on its own, so one unreadable path costs only that key,
     * which becomes NullValue.
     */
    fun evaluateOutputs(workflowId: String, context: WorkflowContext): WorkflowContext {
        val arazzoExpressions = outputs.toArazzoExpressions()
        val parsedExpressions = arazzoExpressions.mapValues { (_, expression) ->
            expression.runCatching {
                defaultDescriptor.readPath(context.root, this.strip())
            }.getOrElse {
                consoleLog("Could not store step $stepId output, missing value: $expression, defaulting to null")
                NullValue
            }

        }
        val stepOutputs = JSONObjectValue(parsedExpressions)
        // The returned context is new and holds only this step's outputs under workflowId and
        // stepId, so the data in the passed context is not carried over.
        return WorkflowContext()
            .withStepOutputs(
                workflow = workflowId,
                step = stepId,
                outputs = stepOutputs,
            )
    }

    fun executeStep(
        workflow: ArazzoWorkflow,
        context: WorkflowContext,
        inputs: WorkflowContext,
        outputs: WorkflowContext,
        requestType: RequestType?,
        requestTime: Long?,
        responseType: ResponseType?,
        responseTime: Long?,
    ): ExecutionResult = runCatching {
        // The contexts are merged in this order. stepInputs, which lacks the step inputs, becomes
        // the stepStore, and stepContext becomes the updatedStore.
        val stepInputs = context.merge(outputs)
        val stepContext = stepInputs.merge(inputs)
        val criteriaResults = evaluateSuccessCriteria(workflow, stepContext)
        // all returns true on an empty list, so a step with no success criteria always counts as
        // successful.
        val criteriaMet = criteriaResults.all { it.satisfied }
        val stepResult = when {
            criteriaMet -> Result.Success()
            else -> Result.Failure("Criteria not met").withStepBreadcrumb(this)
        }
        val actions = collectActions(criteriaMet, workflow, stepContext)
        buildResult(
            workflow = workflow,
            result = stepResult,
            context = stepInputs,
            requestType = requestType,
            requestTime = requestTime,
            responseType = responseType,
            responseTime = responseTime,
            actions = actions,
            criteriaResults = criteriaResults,
            nextContext = stepContext,
        )
    }.getOrElse { exception ->
        consoleLog(exceptionCauseMessage(exception))
        // Any exception thrown while merging, evaluating or collecting lands here. The untouched
        // incoming context is used for both stores, and no actions or criteria results are
        // reported.
        buildResult(
            workflow = workflow,
            result = Result.Failure(exceptionCauseMessage(exception)),
            context = context,
            requestType = requestType,
            requestTime = requestTime,
            responseType = responseType,
            responseTime = responseTime,
        )
    }


    fun buildResult(
        workflow: ArazzoWorkflow,
        result: Result,
        context: WorkflowContext,
        requestType: RequestType? = null,
        requestTime: Long? = null,
        responseType: ResponseType? = null,
        responseTime: Long? = null,
        actions: List<ActionExecutionResult> = emptyList(),
        criteriaResults: List<CriteriaResult> = emptyList(),
        nextContext: WorkflowContext? = null,
    ): ExecutionResult {
        // When nextContext is omitted, updatedStore and stepStore are the same context.
        val resultContext = nextContext ?: context
        return ExecutionResult(
            workflow = workflow,
            step = this,
            result = result,
            updatedStore = resultContext,
            stepStore = context,
            request = requestType,
            response = responseType,
            requestTime = requestTime,
            responseTime = responseTime,
            actionResults = actions,
            criteriaResults = criteriaResults,
        )
    }

    private fun evaluateSuccessCriteria(
        workflow: ArazzoWorkflow,
        context: WorkflowContext,
    ): List<CriteriaResult> {
        // Criteria and actions see only the map for the current workflow's id, not the whole
        // context.
        val workflowContext = context.getWorkflowToMap(workflow.workflowId)
        return successCriteria.mapStepResults(this, workflowContext) { criteria, result ->
            CriteriaResult(
                criteria = criteria,
                satisfied = result.isSuccess(),
            )
        }
    }

    fun collectActions(
        criteriaMet: Boolean,
        workflow: ArazzoWorkflow,
        context: WorkflowContext,
    ): List<ActionExecutionResult> {
        val workflowContext = context.getWorkflowToMap(workflow.workflowId)
        // Actions of the branch not taken are listed as not executed, followed by the evaluated ones
        val (actions, actionResults) = when (criteriaMet) {
            false -> onSuccess to evaluateFailureActions(workflow, workflowContext)
            true -> onFailure to evaluateSuccessActions(workflow, workflowContext)
        }
        // For example, failed criteria with two onSuccess actions and one onFailure action give
        // three entries. The first two carry only the action, and the last holds the resolved
        // failure instruction.
        return actions.map { ActionExecutionResult(action = it) } + actionResults
    }

    private fun evaluateFailureActions(
        workflow: ArazzoWorkflow,
        workflowContext: Map<String, Any?>,
    ): List<ActionExecutionResult> {
        return onFailure.map { action ->
            val actionResult = action.resolve(workflow, this, workflowContext)
            // A null resolution is still recorded with checked = true and a null instruction, so
            // it stays visible in the report.
            if (actionResult == null) consoleLog("Skipping failure action: ${action.name} because criteria not met")
            ActionExecutionResult(
                action = action,
                instruction = actionResult,
                checked = true,
            )
        }
    }

    private fun evaluateSuccessActions(
        workflow: ArazzoWorkflow,
        workflowContext: Map<String, Any?>,
    ): List<ActionExecutionResult> {
        return onSuccess.map { action ->
            val actionResult = action.resolve(workflow, this, workflowContext)
            // Mirrors the failure branch: every onSuccess action is recorded, whether or not it
            // resolved.
            if (actionResult == null) consoleLog("Skipping success action: ${action.name} because criteria not met")
            ActionExecutionResult(
                action = action,
                instruction = actionResult,
                checked = true,
            )
        }
    }

    fun forWorkflow(
        workflowId: String,
        stepReference: String? = null
    ): ArazzoStep

    /**
     * The reference argument fills the workflow segment, and the optional stepId argument fills
     * the source segment. For example, outputReference("wf") gives "$workflows.wf.steps.<this
     * step's id>".
     */
    fun outputReference(reference: String, stepId: String? = null): String {
        return formatStepRef(
            sourceName = stepId,
            workflowId = reference,
            stepId = this.stepId,
        )
    }

    fun resolveDependsOn(workflowId: String, stepReference: String? = null): List<String> {
        return dependsOn.orEmpty().map {
            when {
                // This prefix is checked first. With workflowId "main" and no stepReference,
                // "$steps.login" becomes "$workflows.main.steps.login".
                it.startsWith("\$steps.") ->
                    formatStepRef(
                        sourceName = stepReference,
                        workflowId = workflowId,
                        stepId = it.removePrefix("\$steps."),
                    )

                // The referenced workflow replaces the current one, but the caller's stepReference
                // is still applied as the source.
                workflowStepPattern.matches(it) -> {
                    val (_, refWorkflowId, refStepId) = workflowStepPattern.matchEntire(it)?.groupValues
                        ?: throw ContractException("Invalid workflow step reference: $it")
                    formatStepRef(
                        sourceName = stepReference,
                        workflowId = refWorkflowId,
                        stepId = refStepId,
                    )
                }

                // The source named in the reference replaces stepReference.
                // "$sourceDescriptions.api.wf.steps.s" becomes
                // "$sourceDescriptions.api.workflows.wf.steps.s".
                sourceStepPattern.matches(it) -> {
                    val matchedSourceDependencies = sourceStepPattern.matchEntire(it)?.groupValues
                        ?: throw IllegalArgumentException("Invalid source step reference: $it")
                    formatStepRef(
                        sourceName = matchedSourceDependencies[1],
                        workflowId = matchedSourceDependencies[2],
                        stepId = matchedSourceDependencies[3],
                    )
                }

                else ->
                    formatStepRef(
                        sourceName = stepReference,
                        workflowId = workflowId,
                        stepId = it,
                    )
            }
        }
    }

    /**
     * A null sourceName gives the local form "$workflows.w.steps.s". Any other value, including an
     * empty string, gives the "$sourceDescriptions" form.
     */
    private fun formatStepRef(sourceName: String?, workflowId: String, stepId: String): String {
        return when (sourceName) {
            null -> "\$workflows.$workflowId.steps.$stepId"
            else -> "\$sourceDescriptions.$sourceName.workflows.$workflowId.steps.$stepId"
        }
    }
}
