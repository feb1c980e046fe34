/*
 * Models an action listed in a step's onSuccess, bound from the JSON fields name, type, stepId,
 * workflowId and criteria.
 */
package io.ralraro.arazzo.internal.async

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.runner.FlowAction
import io.ralraro.core.pattern.ContractException

data class ArazzoSuccessAction(
    @field:JsonProperty("name")
    override val name: String,
    @field:JsonProperty("type")
    override val type: ActionType,
    @field:JsonProperty("stepId")
    override val stepId: String? = null,
    @field:JsonProperty("workflowId")
    override val workflowId: String? = null,
    @field:JsonProperty("criteria")
    override val criteria: List<Criteria> = emptyList(),
) : Action {
    /**
     * Success actions cannot retry; asking throws a ContractException that carries the action
     * name.
     */
    override fun retry(workflow: ArazzoWorkflow, step: ArazzoStep): FlowAction {
        throw ContractException("Retrying is not valid on SuccessAction", this.name)
    }
}
