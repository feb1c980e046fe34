package io.ralraro.arazzo.internal.step

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.execution.FlowControl
import io.ralraro.arazzo.internal.execution.WorkflowLookupError
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException

data class FailureAction(
    @JsonProperty("name") override val name: String,
    @JsonProperty("type") override val actionType: ActionType,
    @JsonProperty("stepId") override val stepId: String? = null,
    @JsonProperty("workflowId") override val workflowId: String? = null,
    @JsonProperty("criteria") override val criteria: List<Criteria> = emptyList(),
    @JsonProperty("retryLimit") val retryLimit: Int = 1,
    @JsonProperty("retryAfter") val retryAfter: Long = 0,
): FlowAction {
    override fun retry(workflow: ArazzoWorkflow, step: ArazzoStep): FlowControl? {
        // Checked before the retryLimit test, so setting both ids fails even when the action would
        // never retry.
        if (this.stepId != null && this.workflowId != null) throw ContractException("Cannot specify both workflowId and stepId in a retry action", name)

        // A retryLimit of zero disables retrying and yields no FlowControl.
        if (retryLimit == 0) return null

        consoleLog("Retrying step ${step.stepId}, by retry action $name")

        // With neither id set the target stays null; otherwise the named step or workflow is
        // carried as a lookup error.
        val target: WorkflowLookupError? = when {
            stepId == null && workflowId == null -> null
            stepId != null -> WorkflowLookupError.Step(stepId)
            workflowId != null -> WorkflowLookupError.Workflow(workflowId)
            else -> null // impossible, we've split into 4 cases of booleans
        }

        return FlowControl.Retry(action = this, retryAfter = retryAfter, retryLimit = retryLimit, target = target)
    }
}
