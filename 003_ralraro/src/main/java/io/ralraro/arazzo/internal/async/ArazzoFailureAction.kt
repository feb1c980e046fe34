/*
 * Turns a failed step into a retry instruction for the flow runner. It checks that at most one of
 * stepId or workflowId is set, returns no action when retryLimit is 0, and otherwise logs and
 * returns a FlowAction.Retry.
 */
package io.ralraro.arazzo.internal.async

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.runner.FlowAction
import io.ralraro.arazzo.internal.runner.LookupError
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException

data class ArazzoFailureAction (
    @JsonProperty("name") override val name: String,
    @JsonProperty("type") override val type: ActionType,
    @JsonProperty("stepId") override val stepId: String? = null,
    @JsonProperty("workflowId") override val workflowId: String? = null,
    @JsonProperty("criteria") override val criteria: List<Criteria> = emptyList(),
    @JsonProperty("retryLimit") val retryLimit: Int = 1,
    @JsonProperty("retryAfter") val retryAfter: Long = 0,
) : Action {
    override fun retry(
        workflow: ArazzoWorkflow,
        step: ArazzoStep,
    ): FlowAction? {
        // Setting both targets is a contract error, reported with this action's name as the
        // breadcrumb.
        if (stepId != null && workflowId != null) {
            throw ContractException("Cannot specify both workflowId and stepId in a retry action", breadCrumb = name)
        }

        // A limit of 0 means no retry at all.
        if (retryLimit == 0) return null
        consoleLog("Retrying step ${step.stepId}, by retry action $name")
        // The target comes from stepId if set, otherwise from workflowId, and is null when neither
        // is set.
        return FlowAction.Retry(
            this,
            retryAfter,
            retryLimit,
            stepId?.let { LookupError.StepNotFound(it) } ?: workflowId?.let { LookupError.WorkflowNotFound(it) }
        )
    }
}
