/*
 * Models a failure action that Jackson reads and writes, and converts it to and from the runtime
 * FailureAction. Declared keys bind through @JsonProperty. Any other key goes into the Extensions
 * holder and is written back flat. toFailureAction fills in defaults and turns seconds into
 * milliseconds, and from reverses the mapping.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import io.ralraro.arazzo.internal.async.ActionKind
import io.ralraro.arazzo.internal.async.FailureAction

data class FailureActionObject(
    @JsonProperty(value = "name", required = true)
    override val name: String,
    @JsonProperty(value = "type", required = true)
    val type: FailureActionType,
    @JsonProperty(value = "workflowId", required = false)
    override val workflowId: String? = null,
    @JsonProperty(value = "stepId", required = false)
    override val stepId: String? = null,
    @JsonProperty(value = "retryAfter", required = false)
    val retryAfter: Long? = null,
    @JsonProperty(value = "retryLimit", required = false)
    val retryLimit: Int? = null,
    @JsonProperty(value = "criteria", required = false)
    override val criteria: List<CriterionObject>? = null,

    @JsonIgnore
    private val extensions: Extensions = Extensions()
) : ActionObject {

    @get:JsonIgnore
    override val actionType: ActionType
        get() {
            return when (type) {
                FailureActionType.End -> ActionType.End
                FailureActionType.Retry -> ActionType.Retry
                FailureActionType.Goto -> ActionType.Goto
            }
        }

    @JsonAnySetter
    override fun setExtension(key: String, value: Any?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, Any?> {
        return extensions.getExtensions()
    }

    fun toFailureAction(): FailureAction  {
        val mappedActionType = ActionKind.fromValue(this.type.value)
        val criteria = this.criteria?.map { it.toCriteria() } ?: emptyList()
        // An absent retryLimit becomes 1 and absent criteria become an empty list.
        val retryLimit = this.retryLimit ?: 1
        // retryAfter is given in seconds, the runtime action takes milliseconds
        val retryAfterMillis = this.retryAfter?.let { it * 1000 } ?: 0L

        // Arguments are positional, and stepId comes before workflowId here, the reverse of this
        // class's order.
        return FailureAction(
            this.name,
            mappedActionType,
            this.stepId,
            this.workflowId,
            criteria,
            retryLimit,
            retryAfterMillis
        )
    }

    companion object {
        /**
         * Integer division truncates, so 2500 ms becomes retryAfter 2 and a round trip loses 500
         * ms; a type string other than end, retry or goto makes fromValue throw
         * IllegalArgumentException.
         */
        fun from(failureAction: FailureAction): FailureActionObject {
            return FailureActionObject(
                name = failureAction.name,
                type = FailureActionType.fromValue(failureAction.type.value),
                workflowId = failureAction.workflowId,
                stepId = failureAction.stepId,
                criteria = failureAction.criteria.map(CriterionObject::from),
                retryAfter = failureAction.retryAfterMillis / 1000,
                retryLimit = failureAction.retryLimit
            )
        }
    }
}
