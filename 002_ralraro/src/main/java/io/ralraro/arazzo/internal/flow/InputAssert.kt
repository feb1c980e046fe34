/*
 * Names a workflow step, and optionally one action, with an expected outcome and an optional
 * failure message, mapped to JSON fields of the same names.
 */
package io.ralraro.arazzo.internal.flow

import com.fasterxml.jackson.annotation.JsonProperty

data class InputAssert(
    @field:JsonProperty("workflowId")
    val workflowId: String,

    @field:JsonProperty("stepId")
    val stepId: String,

    @field:JsonProperty("actionId")
    val actionId: String? = null,

    @field:JsonProperty("expectation")
    val expectation: Expectation2?,

    @field:JsonProperty("failureMessage")
    val failureMessage: String? = null
) {
    fun describe(message: String): String {
        // Null parts are dropped before joining, so "bad", "wf", "s1" and no actionId give "bad -
        // wf - s1 - [InputAssert]".
        return listOfNotNull(message, workflowId, stepId, actionId, "[InputAssert]").joinToString(" - ")
    }
}
