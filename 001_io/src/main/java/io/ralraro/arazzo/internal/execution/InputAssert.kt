/*
 * Binds, through Jackson property names, an assertion that targets one workflow step, optionally
 * an action, with an Expectation and optional failure message.
 */
package io.ralraro.arazzo.internal.execution

import com.fasterxml.jackson.annotation.JsonProperty

data class InputAssert(
    @JsonProperty("workflowId") val workflowId: String,
    @JsonProperty("stepId") val stepId: String,
    @JsonProperty("actionId") val actionId: String? = null,
    @JsonProperty("expectation") val expectation: Expectation?,
    @JsonProperty("failureMessage") val failureMessage: String? = null,
) {
    /**
     * The label leaves out actionId and expectation.
     */
    fun describeForScenario(scenarioName: String): String {
        return "Input assertion for step '$stepId' in workflow '$workflowId' for scenario '$scenarioName'"
    }
}
