/*
 * Describes a goto, end or retry action on a step and turns it into a FlowControl decision.
 * resolve first evaluates all criteria against the step's outputs. Only when none fails does it
 * dispatch on actionType to resolveGoto, endWorkflow or the implementer's retry.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.execution.FlowControl
import io.ralraro.arazzo.internal.execution.WorkflowLookupError
import io.ralraro.core.Result
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException

sealed interface FlowAction {
    val name: String
    val actionType: ActionType
    val stepId: String?
    val workflowId: String?
    val criteria: List<Criteria>

    // Returns null when any of the action's criteria is not met.
    fun resolve(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
        outputs: Map<String, Any?>,
    ): FlowControl? {
        // The cast only changes the static type, so null outputs reach criteria evaluation
        // unchanged. An empty criteria list counts as met.
        val failedCriteria = criteria.mapStepResults(step, @Suppress("UNCHECKED_CAST") (outputs as Map<String, Any>)) { _, result -> result }.any { it is Result.Failure }
        if (failedCriteria) return null

        return when (actionType) {
            ActionType.GOTO -> resolveGoto(workflow = workflow, step = step)
            ActionType.END -> endWorkflow(workflow = workflow, step = step)
            ActionType.RETRY -> {
                retry(workflow = workflow, step = step)
            }
        }
    }

    fun resolveGoto(workflow: ArazzoWorkflow, step: ArazzoStep): FlowControl {
        // A goto needs exactly one target, and stepId is checked before workflowId. Setting both
        // or neither throws ContractException tagged with the action name.
        if (stepId != null && workflowId != null)
            throw ContractException("Cannot specify both workflowId and stepId in a goto action", name)
        val targetStepId = stepId
        if (targetStepId != null) {
            consoleLog("Skipping to step $targetStepId, by goto action $name")
            return FlowControl.Goto(WorkflowLookupError.Step(targetStepId))
        }
        val targetWorkflowId = workflowId
        if (targetWorkflowId != null) {
            consoleLog("Skipping to workflow $targetWorkflowId, by goto action $name")
            return FlowControl.Goto(WorkflowLookupError.Workflow(targetWorkflowId))
        }
        throw ContractException("Must specify either workflowId or stepId in a goto action", name)
    }

    /**
     * Logs and returns End whatever the step is.
     */
    fun endWorkflow(workflow: ArazzoWorkflow, step: ArazzoStep): FlowControl {
        consoleLog("Skipping workflow ${workflow.workflowId}, by end action $name")
        return FlowControl.End
    }

    /**
     * Its result, including null, is returned by resolve unchanged.
     */
    fun retry(workflow: ArazzoWorkflow, step: ArazzoStep): FlowControl?
}
