/*
 * Jackson model for a success action, holding a name, a type, an optional target workflow or step,
 * optional criteria and extension keys. It converts both ways with the async SuccessAction:
 * toSuccessAction maps out and from maps back. Both directions translate the type through its
 * string value, and the extensions are not part of either conversion.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.async.ActionKind
import io.ralraro.arazzo.internal.async.SuccessAction

data class SuccessActionObject(
    @field:JsonProperty(value = "name", required = true) override val name: String,
    @field:JsonProperty(value = "type", required = true) val type: SuccessActionType,
    @field:JsonProperty(value = "workflowId", required = false) override val workflowId: String? = null,
    @field:JsonProperty(value = "stepId", required = false) override val stepId: String? = null,
    @field:JsonProperty(value = "criteria", required = false) override val criteria: List<CriterionObject>? = null,
    @field:JsonIgnore private val extensions: Extensions = Extensions()
) : ActionObject {
    /**
     * Derived from type and marked ignored, so it is not written out as an extra JSON property.
     */
    @get:JsonIgnore
    override val actionType: ActionType
        get() = when (type) {
            SuccessActionType.End -> ActionType.End
            SuccessActionType.Goto -> ActionType.Goto
        }

    @JsonAnySetter
    override fun setExtension(key: String, value: Any?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, Any?> {
        return extensions.getExtensions()
    }

    fun toSuccessAction(): SuccessAction {
        // Absent criteria become an empty list, so a caller of SuccessAction never sees null.
        val criteria = this.criteria?.map { it.toCriteria() }.orEmpty()
        // ActionKind is found by the type's string value, for example "goto", rather than by enum
        // position.
        return SuccessAction(name = name, type = ActionKind.fromValue(this.type.value), stepId = stepId, workflowId = workflowId, criteria = criteria)
    }

    companion object {
        /**
         * Criteria always come back as a list, never null, so an action read with no criteria
         * returns with an empty criteria list after a round trip.
         */
        fun from(successAction: SuccessAction): SuccessActionObject {
            return SuccessActionObject(
                name = successAction.name,
                type = SuccessActionType.fromValue(successAction.type.value),
                workflowId = successAction.workflowId,
                stepId = successAction.stepId,
                criteria = successAction.criteria.map { CriterionObject.from(it) },
            )
        }
    }
}
