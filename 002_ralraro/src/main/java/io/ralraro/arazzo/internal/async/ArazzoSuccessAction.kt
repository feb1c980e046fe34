/*
 * Defines the success variant of Action, bound by Jackson from name, type, an optional target
 * stepId and workflowId, and optional criteria that default to none.
 */
package io.ralraro.arazzo.internal.async

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.flow.ActionOutcome
import io.ralraro.core.pattern.ContractException

/**
 * {@snippet lang = yaml:
 * name: good_stuff_happened
 * type: goto
 * workflowId: do_stuff
 * stepId: do_stuff_step
 * }
 */
data class ArazzoSuccessAction(
    @field:JsonProperty("name") override val name: String,
    @field:JsonProperty("type") override val type: FlowAction,
    @field:JsonProperty("stepId") override val stepId: String? = null,
    @field:JsonProperty("workflowId") override val workflowId: String? = null,
    @field:JsonProperty("criteria") override val criteria: List<SuccessCriterion> = emptyList(),
) : Action {
    override fun retry(
        workflow: Workflow,
        step: ArazzoStep
    ): ActionOutcome {
        // Success actions can never be retried, and the exception carries the action name as its
        // breadcrumb.
        throw ContractException("Retrying is not valid on SuccessAction", breadCrumb = name)
    }
}
