/*
 * Describes an expected outcome for one workflow step, and optionally one action, deserialized
 * from the Jackson keys shown.
 */
package io.ralraro.arazzo.internal.runner

import com.fasterxml.jackson.annotation.JsonProperty

data class InputAssert(
    @JsonProperty("workflowId")
    val workflowId: String,
    @JsonProperty("stepId")
    val stepId: String,
    @JsonProperty("actionId")
    val actionId: String? = null,
    @JsonProperty("expectation")
    val expectation: ExpectedOutcome?,
    @JsonProperty("failureMessage")
    val failureMessage: String? = null,
) {
    fun describe(prefix: String): String {
        // listOfNotNull drops a null actionId, so prefix "p" gives "p - wf - s - [InputAssert]".
        return listOfNotNull(prefix, workflowId, stepId, actionId, "[InputAssert]").joinToString(" - ")
    }
}
