/*
 * Holds one named set of inputs per workflow, plus an optional assertion per workflow, and builds
 * that set from a context's JSON object. create splits the context name into step, action and
 * expectation through parseContextName. It moves the failure-message key from the JSON into an
 * InputAssert and keeps the remaining keys as that workflow's inputs. Jackson sees only the name,
 * because both maps are marked ignored.
 */
package io.ralraro.arazzo.internal.execution

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class InputContext(
    @field:JsonProperty("contextName") val contextName: String,
    @field:JsonIgnore val workflowInputs: Map<String, Map<String, Value>> = emptyMap(),
    @field:JsonIgnore val workflowAssertions: Map<String, InputAssert> = emptyMap()
) {
    /**
     * The name is written with dots turned into underscores, so "login.admin" is emitted as
     * "login_admin".
     */
    @JsonGetter("contextName")
    fun getSafeContextName(): String {
        return contextName.replace(".", "_")
    }

    fun inputsFor(workflow: String): Map<String, Value> {
        // A workflow with no entry gets an empty map, never null.
        return workflowInputs[workflow] ?: emptyMap()
    }

    fun assertionFor(workflow: String): InputAssert? {
        return workflowAssertions[workflow]
    }

    /**
     * Produces {"workflows": {<workflow>: {"inputs": {...}}}}; assertions are left out.
     */
    fun toJsonObject(): JSONObjectValue {
        val workflowMap = workflowInputs.mapValues { (_, inputs) ->
            JSONObjectValue(mapOf("inputs" to JSONObjectValue(inputs)))
        }
        return JSONObjectValue(mapOf("workflows" to JSONObjectValue(workflowMap)))
    }

    companion object {
        /**
         * Reserved key inside a context object: it feeds the assertion and is removed from the
         * inputs.
         */
        private const val FAILURE_MESSAGE_KEY = "\$failureMessage"

        fun create(workflowName: String, contextName: String, json: JSONObjectValue): InputContext {
            val (name, context, expectation) = parseContextName(contextName)
            // When the key is absent, failureMessage stays null.
            val failureMessage = json.jsonObject[FAILURE_MESSAGE_KEY]?.toStringLiteral()
            val assertion = InputAssert(
                workflowId = workflowName,
                stepId = name,
                actionId = context,
                expectation = expectation,
                failureMessage = failureMessage
            )
            // Inputs keep every other key, so the failure message never reaches a workflow as an
            // input.
            val inputs = json.jsonObject.filterKeys { it != FAILURE_MESSAGE_KEY }

            return InputContext(
                contextName = contextName,
                workflowInputs = mapOf(workflowName to inputs),
                workflowAssertions = if (contextName != "DEFAULT") mapOf(workflowName to assertion) else emptyMap()
                )
        }

        // Context names have the form "name", "name.expectation", "name.key" or "name.key.expectation"
        private fun parseContextName(contextName: String): Triple<String, String?, Expectation> {
            // limit = 3 keeps later dots in the third part, so "a.b.c.d" gives expectation "c.d",
            // which then fails the lookup and throws.
            val parts = contextName.split('.', limit = 3)
            return when (parts.size) {
                1 -> Triple(parts[0], null, Expectation.PASS)
                // With two parts, the second is tried as an expectation first: "login.pass" gives
                // (login, null, PASS), while "login.admin" gives (login, admin, PASS) when no
                // entry matches admin.
                2 -> {
                    val upper = parts[1].uppercase()
                    val expectation = Expectation.entries.firstOrNull { it.name.equals(upper, true) }
                    if (expectation != null) {
                        Triple(parts[0], null, expectation)
                    } else {
                        Triple(parts[0], parts[1], Expectation.PASS)
                    }
                }
                // With three parts, the last must name an expectation, otherwise creation throws.
                3 -> {
                    val exp = Expectation.entries.firstOrNull { it.name.equals(parts[2], true) }
                        ?: throw IllegalArgumentException("Invalid expectation: ${parts[2]}")
                    Triple(parts[0], parts[1], exp)
                }
                else -> throw IllegalArgumentException("Invalid context name: $contextName")
            }
        }
    }
}
