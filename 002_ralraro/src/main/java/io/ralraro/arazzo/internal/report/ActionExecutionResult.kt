/*
 * Holds one action's report entry for Jackson serialization, with an optional flow instruction and
 * a checked flag that defaults to false.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.async.Action
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.flow.FlowAction

data class ActionExecutionResult(
    @field:JsonProperty("action")
    val action: Action,
    @field:JsonProperty("instruction")
    val instruction: FlowAction? = null,
    @field:JsonProperty("type")
    val type: String = if (action is SuccessAction) "onSuccess" else "onFailure",
    @field:JsonProperty("checked")
    val checked: Boolean = false,
)
