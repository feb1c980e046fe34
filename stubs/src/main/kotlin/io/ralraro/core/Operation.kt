// Stand-in for the missing shared library: io.ralraro.core.Operation, ExampleDeclarations (written from their callers).
package io.ralraro.core

/** An HTTP operation of a contract with one response code (path, method, status). */
data class Operation(
    val path: String,
    val method: String,
    val responseCode: Int,
    val contentType: String? = null,
) {
    companion object {
        fun from(scenario: Scenario): Operation =
            Operation(scenario.path, scenario.method, scenario.status, scenario.requestContentType)
    }
}

/** Example values collected while turning values into type declarations, with any messages about them. */
data class ExampleDeclarations(
    val examples: Map<String, String> = emptyMap(),
    val messages: List<String> = emptyList(),
) {
    fun plus(more: Map<String, String>): ExampleDeclarations = copy(examples = examples + more)
    fun withMessage(message: String): ExampleDeclarations = copy(messages = messages + message)
}
