/*
 * Models a workflow success action deserialized from JSON fields. It exposes its type through the
 * FlowAction contract and rejects retry outright.
 */
package io.ralraro.arazzo.internal.step

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.execution.FlowControl
import io.ralraro.core.pattern.ContractException

data class ArazzoSuccessAction(
    @field:JsonProperty("name") override val name: String,
    @field:JsonProperty("type") val type: ActionType,
    @field:JsonProperty("stepId") override val stepId: String? = null,
    @field:JsonProperty("workflowId") override val workflowId: String? = null,
    @field:JsonProperty("criteria") override val criteria: List<Criteria> = emptyList()
) : FlowAction {

    override val actionType: ActionType
        get() = type

    /**
     * Any retry call throws; the action's name becomes the breadcrumb so the error identifies
     * which action was misused.
     */
    override fun retry(workflow: ArazzoWorkflow, step: ArazzoStep): FlowControl {
        throw ContractException("Retrying is not valid on SuccessAction", breadCrumb=name)
    }
}
