/*
 * Represents one named set of workflow inputs together with the assertion derived from its name.
 * create splits the name into a step, an optional action and an expected outcome, and takes out a
 * failure message. The remaining keys become the values.
 */
package io.ralraro.arazzo.internal.runner

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class InputContext(
    @field:JsonProperty("contextName") val contextName: String,
    @field:JsonIgnore val value: Map<String, Value> = emptyMap(),
    @field:JsonProperty("assert") val assert: InputAssert? = null,
) {

    /**
     * Serialises contextName with dots replaced by underscores, so "login.getUser" becomes
     * "login_getUser".
     */
    @JsonGetter("contextName")
    fun sanitizedContextName(): String = contextName.replace(".", "_")

    companion object {
        private const val FAILURE_MESSAGE_KEY = "\$failureMessage"

        fun create(workflowName: String, contextName: String, value: JSONObjectValue): InputContext {
            val (contextWorkflowName, operationId, expectedOutcome) = parseContextName(contextName)
            // The $failureMessage key only feeds the assertion, and it is filtered out of the
            // values below.
            val failureMessage = value.jsonObject[FAILURE_MESSAGE_KEY]?.toStringLiteral()
            val assertion = InputAssert(
                workflowId = workflowName,
                stepId = contextWorkflowName,
                actionId = operationId,
                expectation = expectedOutcome,
                failureMessage = failureMessage
            )
            val values = value.jsonObject.filterKeys { it != FAILURE_MESSAGE_KEY }
            return InputContext(
                contextName = contextName,
                value = values,
                assert = if(contextName != WorkflowInputs.DEFAULT_WORKFLOW) assertion else null
            )
        }

        // Splits on at most the first two dots.
        private fun parseContextName(contextName: String): Triple<String, String?, ExpectedOutcome> {
            val parts = contextName.split('.', limit = 3)
            return when (parts.size) {
                // A bare name such as "login" expects PASS and has no action.
                1 -> Triple(parts[0], null, ExpectedOutcome.PASS)
                2 -> {
                    // A second part naming an outcome in any case, such as "login.pass", gives
                    // ("login", null, PASS). Anything else, such as "login.getUser", is taken as
                    // an action id with PASS.
                    val outcomeName = parts[1].uppercase()
                    val outcome = ExpectedOutcome.entries.firstOrNull { it.name.equals(outcomeName, ignoreCase = true) }
                    if (outcome != null) {
                        Triple(parts[0], null, outcome)
                    } else {
                        Triple(parts[0], parts[1], ExpectedOutcome.PASS)
                    }
                }
                // Here the outcome must name an outcome (any case); otherwise valueOf throws
                // IllegalArgumentException.
                3 -> Triple(parts[0], parts[1], ExpectedOutcome.valueOf(parts[2].uppercase()))
                else -> throw IllegalArgumentException("Invalid context name: $contextName")
            }
        }
    }
}
