/*
 * Records one flow action and its outcome for the report, serialized by Jackson under fixed JSON
 * property names.
 */
package io.ralraro.arazzo.internal.report

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.execution.FlowControl
import io.ralraro.arazzo.internal.step.ArazzoSuccessAction
import io.ralraro.arazzo.internal.step.FlowAction

/**
 * When no type is passed, it comes from the action: an ArazzoSuccessAction gives "onSuccess" and
 * any other action gives "onFailure".
 */
data class ActionExecutionResult(
    @field:JsonProperty("action") val action: FlowAction,
    @field:JsonProperty("instruction") val instruction: FlowControl? = null,
    @field:JsonProperty("type") val type: String = when (action) {
        is ArazzoSuccessAction -> "onSuccess"
        else -> "onFailure"
    },
    @field:JsonProperty("checked") val checked: Boolean = false,
)
