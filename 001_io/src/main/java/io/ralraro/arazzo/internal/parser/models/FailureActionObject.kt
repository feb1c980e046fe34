/*
 * Converts a failure action between its parsed JSON form and the runtime FailureAction. Jackson
 * fills the required name and type and the optional target, parameter, retry and criteria fields.
 * Any other key goes to Extensions, which accepts only 'x-' keys. toFailureAction produces the
 * runtime form, using defaults for missing values, and from builds the parsed form from a runtime
 * action, converting the retry delay between seconds and milliseconds.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

import io.ralraro.arazzo.internal.step.ActionType as ActionKind
import io.ralraro.arazzo.internal.step.FailureAction

import java.math.BigDecimal

data class FailureActionObject(
    @param:JsonProperty(value = "name", required = true)
    @field:JsonProperty(value = "name", required = true)
    @get:JsonProperty(value = "name", required = true)
    override val name: String,
    @param:JsonProperty(value = "type", required = true)
    @field:JsonProperty(value = "type", required = true)
    @get:JsonProperty(value = "type", required = true)
    val type: FailureActionType,
    @param:JsonProperty(value = "workflowId", required = false)
    @field:JsonProperty(value = "workflowId", required = false)
    @get:JsonProperty(value = "workflowId", required = false)
    override val workflowId: String? = null,
    @param:JsonProperty(value = "stepId", required = false)
    @field:JsonProperty(value = "stepId", required = false)
    @get:JsonProperty(value = "stepId", required = false)
    override val stepId: String? = null,
    @param:JsonProperty(value = "parameters", required = false)
    @field:JsonProperty(value = "parameters", required = false)
    @get:JsonProperty(value = "parameters", required = false)
    val parameters: List<RefOrValue<ParameterObject>>? = null,
    @param:JsonProperty(value = "retryAfter", required = false)
    @field:JsonProperty(value = "retryAfter", required = false)
    @get:JsonProperty(value = "retryAfter", required = false)
    val retryAfter: BigDecimal? = null,
    @param:JsonProperty(value = "retryLimit", required = false)
    @field:JsonProperty(value = "retryLimit", required = false)
    @get:JsonProperty(value = "retryLimit", required = false)
    val retryLimit: Int? = null,
    @param:JsonProperty(value = "criteria", required = false)
    @field:JsonProperty(value = "criteria", required = false)
    @get:JsonProperty(value = "criteria", required = false)
    override val criteria: List<CriterionObject>? = null,
    @JsonIgnore
    private val extensions: Extensions = Extensions()
) : ActionObject {
    @get:JsonIgnore
    override val actionType: ActionType
        get() = when (type) {
            FailureActionType.End -> ActionType.End
            FailureActionType.Retry -> ActionType.Retry
            FailureActionType.Goto -> ActionType.Goto
        }

    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()

    // Missing criteria become an empty list and a missing retryLimit becomes 1. The action kind
    // comes from parsing the type's string value. For example, retryAfter 2.5 becomes 2500 ms,
    // toLong drops fractions below a millisecond, and a missing value gives 0. Parameters are not
    // passed on.
    fun toFailureAction(): FailureAction {
        return FailureAction(
            name = name,
            actionType = ActionKind.parseValue(type.value),
            stepId = stepId,
            workflowId = workflowId,
            criteria = criteria?.map { it.toCriteria() } ?: emptyList(),
            retryLimit = retryLimit ?: 1,
            // retryAfter is given in seconds, the runtime action keeps milliseconds
            retryAfter = (retryAfter?.multiply(BigDecimal(1000)))?.toLong() ?: 0L,
        )
    }

    companion object {
        /**
         * Reverses the delay conversion, so 2500 ms becomes 2.500 seconds through
         * movePointLeft(3). Parameters stay null. Criteria are always set, so an empty runtime
         * list gives an empty list, not null. A defaulted retryLimit of 1 comes back as an
         * explicit 1.
         */
        fun from(failureAction: FailureAction): FailureActionObject {
            return FailureActionObject(
                name = failureAction.name,
                type = FailureActionType.fromValue(failureAction.actionType.value),
                workflowId = failureAction.workflowId,
                stepId = failureAction.stepId,
                criteria = failureAction.criteria.map { CriterionObject.from(it) },
                retryAfter = BigDecimal(failureAction.retryAfter).movePointLeft(3),
                retryLimit = failureAction.retryLimit,
            )
        }
    }
}
