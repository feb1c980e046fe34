/*
 * Classifies an example ID string by its prefix into an inline or external variant.
 */
package io.ralraro.studio.internal.core.studio.examplerows

import io.ralraro.core.pattern.ContractException

sealed interface ExampleId {
    val id: String

    data class Inline(override val id: String) : ExampleId

    data class External(override val id: String) : ExampleId

    companion object {
        fun parse(exampleId: String): ExampleId {
            if (exampleId.isBlank()) throw ContractException("Example ID is missing")
            // The prefix stays in the stored id, so "openapi-inline:a" becomes
            // Inline("openapi-inline:a"); blank input is rejected before any prefix check.
            if (exampleId.startsWith("openapi-inline:")) return Inline(exampleId)
            if (exampleId.startsWith("openapi-external:")) return External(exampleId)
            throw ContractException("Invalid OpenAPI example ID")
        }
    }
}
