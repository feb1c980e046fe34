/*
 * Classifies an AsyncAPI example ID by its prefix into an inline or external variant, keeping the
 * full string, prefix included, as the ID.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.conversion

import io.ralraro.core.pattern.ContractException

sealed interface ExampleId {
    val id: String

    data class ExternalExampleId(override val id: String) : ExampleId

    data class InlineExampleId(override val id: String) : ExampleId

    companion object {
        fun parse(id: String): ExampleId {
            if (id.isBlank()) {
                throw ContractException("Example ID is missing")
            }

            return when {
                // Blank IDs or IDs without either prefix throw ContractException, so every
                // returned ID is one of the two kinds.
                id.startsWith("asyncapi-inline:") -> InlineExampleId(id)
                id.startsWith("asyncapi-external:") -> ExternalExampleId(id)
                else -> throw ContractException("Invalid AsyncAPI example ID")
            }
        }
    }
}
