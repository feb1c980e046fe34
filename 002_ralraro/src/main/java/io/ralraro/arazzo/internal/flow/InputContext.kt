/*
 * Describes one named input context read from a JSON inputs file. fromJson splits the context key
 * into a workflow, an optional context name and an expectation, takes the failure message out of
 * the values, and builds an InputAssert from them. The remaining values are kept but never
 * serialized, while the name is serialized in its underscored form.
 */
package io.ralraro.arazzo.internal.flow

import com.fasterxml.jackson.annotation.JsonGetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class InputContext(
    @field:JsonProperty("contextName") private val contextName: String,
    @field:JsonIgnore private val value: Map<String, Value> = emptyMap(),
    @field:JsonProperty("assert") private val assert: InputAssert? = null,
) {
    /**
     * Supplies the serialized contextName with every dot replaced, so "login.badPassword" becomes
     * "login_badPassword".
     */
    @JsonGetter("contextName")
    fun safeName(): String = contextName.replace(".", "_")

    fun rawName(): String = contextName
    fun rawValues(): Map<String, Value> = value
    fun rawAssertion(): InputAssert? = assert

    companion object {
        private const val FAILURE_MESSAGE_KEY = "\$failureMessage"

        fun fromJson(workflow: String, name: String, json: JSONObjectValue): InputContext {
            val (workflowId, contextName, expected) = parseName(name)
            val failureMsg = json.jsonObject[FAILURE_MESSAGE_KEY]?.toStringLiteral()
            val assertion = InputAssert(workflow, workflowId, contextName, expected, failureMsg)
            // The failure message key is dropped so it never reaches the context's input values.
            val values = json.jsonObject.filterKeys { it != FAILURE_MESSAGE_KEY }
            // A context whose key is exactly DEFAULT gets no assertion.
            return InputContext(name, values, assertion.takeIf { name != WorkflowContexts.DEFAULT_WORKFLOW_NAME })
        }

        private fun parseName(name: String): Triple<String, String?, Expectation2> {
            // The limit keeps everything after the second dot in the third part, so "a.b.c.d"
            // gives [a, b, c.d] and valueOf receives C.D.
            val components = name.split('.', limit = 3)
            return when (components.size) {
                1 -> Triple(components[0], null, Expectation2.PASS) // name
                2 -> {
                    // A second part matching an Expectation2 name, in any case, is taken as the
                    // expectation, not as a context name.
                    val enumMatch = Expectation2.entries.firstOrNull { it.name.equals(components[1].uppercase(), ignoreCase = true) }
                    enumMatch?.let { _enum -> // <workflow>.<enum>
                        Triple(components[0], null, _enum)
                    } ?: Triple(components[0], components[1], Expectation2.PASS) // <workflow>.<contextName>
                }
                // Any case names the constant; anything else makes valueOf throw
                // IllegalArgumentException.
                3 -> Triple(components[0], components[1], Expectation2.valueOf(components[2].uppercase())) // <workflow>.<contextName>.<enum>
                else -> throw IllegalArgumentException("Invalid context name: $name")
            }
        }
    }
}
