/*
 * Holds one action with its optional flow instruction for JSON output; type defaults from the
 * action, so a SuccessAction yields onSuccess and any other action onFailure, and checked starts
 * false.
 */
package io.ralraro.arazzo.internal.diagram

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.async.Action
import io.ralraro.arazzo.internal.async.SuccessAction
import io.ralraro.arazzo.internal.runner.FlowAction

data class ActionExecutionResult(
    @field:JsonProperty("action") val action: Action,
    @field:JsonProperty("instruction") val instruction: FlowAction? = null,
    @field:JsonProperty("type") val type: String = if (action is SuccessAction) "onSuccess" else "onFailure",
    @field:JsonProperty("checked") val checked: Boolean = false,
)
