/*
 * Defines what a step action does once reached: execute first evaluates the action's criteria and
 * returns null if any of them fails, so the action does not apply. Otherwise the type picks goto,
 * end or retry, and each of these turns the action into a FlowAction for the runner.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.runner.FlowAction
import io.ralraro.arazzo.internal.runner.LookupError
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException

sealed interface Action {
    val name: String
    val type: ActionType
    val stepId: String?
    val workflowId: String?
    val criteria: List<Criteria>

    fun execute(workflow: ArazzoWorkflow, step: ArazzoStep, output: Map<String, Any?>): FlowAction? {
        val itemResults = ValueUtils.evaluateCriteria(criteria, step, output, ::evaluateCriterion)
        if (itemResults.any { it is Result.Failure }) {
            return null
        }

        return when(type) {
            ActionType.GOTO -> gotoTarget(workflow, step)
            ActionType.END -> endWorkflow(workflow, step)
            ActionType.RETRY -> retry(workflow, step)
        }
    }

    /**
     * Passed to evaluateCriteria as the per-criterion hook; it hands each result back unchanged.
     */
    private fun evaluateCriterion(criterion: Criteria, result: Result): Result {
        return result
    }

    fun gotoTarget(workflow: ArazzoWorkflow, step: ArazzoStep): FlowAction {
        // A goto needs exactly one target: having both set throws here, having neither set throws
        // at the end, and stepId is checked before workflowId.
        if (stepId != null && workflowId != null) {
            throw ContractException("Cannot specify both workflowId and stepId in a goto action", name)
        }

        val targetStepId = stepId
        if (targetStepId != null) {
            consoleLog("Skipping to step $targetStepId, by goto action $name")
            // The target stepId is handed on wrapped in StepNotFound; the workflow case below
            // wraps its id in WorkflowNotFound instead.
            return FlowAction.Goto(LookupError.StepNotFound(targetStepId))
        }

        val targetWorkflowId = workflowId
        if (targetWorkflowId != null) {
            consoleLog("Skipping to workflow $targetWorkflowId, by goto action $name")
            return FlowAction.Goto(LookupError.WorkflowNotFound(targetWorkflowId))
        }

        throw ContractException("Must specify either workflowId or stepId in a goto action", name)
    }

    fun endWorkflow(workflow: ArazzoWorkflow, step: ArazzoStep): FlowAction {
        consoleLog("Skipping workflow ${workflow.workflowId}, by end action $name")
        return FlowAction.End
    }

    /**
     * Left to each implementing type, and it may return null.
     */
    fun retry(workflow: ArazzoWorkflow, step: ArazzoStep): FlowAction?
}
