/*
 * Models an Arazzo success action as Jackson reads it, and converts it to and from the internal
 * ArazzoSuccessAction. Jackson fills the constructor from the named properties. Each unrecognised
 * key goes through the any-setter into the private Extensions holder, and the any-getter writes
 * those keys back out. toSuccessAction and from carry the action type across as its string value
 * and convert each criterion one by one.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.arazzo.internal.step.ActionType as ArazzoActionType
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction

data class SuccessActionObject(
    @param:JsonProperty(value = "name", required = true)
    override val name: String,

    @param:JsonProperty(value = "type", required = true)
    val type: SuccessActionType,

    @param:JsonProperty(value = "workflowId")
    override val workflowId: String? = null,

    @param:JsonProperty(value = "stepId")
    override val stepId: String? = null,

    @param:JsonProperty(value = "parameters")
    val parameters: List<RefOrValue<ParameterObject>>? = null,

    @param:JsonProperty(value = "criteria")
    override val criteria: List<CriterionObject>? = null,

    @field:JsonIgnore
    private val extensions: Extensions = Extensions(),
) : ActionObject {

    /**
     * Presents the parsed type as the shared ActionType required by ActionObject; it is ignored
     * during serialization so it does not repeat the "type" property.
     */
    @get:JsonIgnore
    override val actionType: ActionType
        get() = when (type) {
            SuccessActionType.End -> ActionType.End
            SuccessActionType.Goto -> ActionType.Goto
        }

    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()

    fun toSuccessAction(): ArazzoSuccessAction {
        // A missing criteria list becomes empty, so the converted action never holds null
        // criteria.
        val mappedCriteria = criteria?.map { it.toCriteria() } ?: emptyList()
        return ArazzoSuccessAction(
            name = name,
            type = ArazzoActionType.parseValue(type.value),
            stepId = stepId,
            workflowId = workflowId,
            criteria = mappedCriteria,
        )
    }

    companion object {
        /**
         * Rebuilds the parsed model from an internal action, relying on
         * SuccessActionType.fromValue accepting every value string the internal action type
         * produces.
         */
        fun from(successAction: ArazzoSuccessAction): SuccessActionObject {
            return SuccessActionObject(
                name = successAction.name,
                type = SuccessActionType.fromValue(successAction.actionType.value),
                workflowId = successAction.workflowId,
                stepId = successAction.stepId,
                criteria = successAction.criteria.map { CriterionObject.from(it) },
            )
        }
    }
}
