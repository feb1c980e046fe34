/*
 * Represents an optional message part as present with payload and headers JSON nodes, absent, or
 * ignored.
 */
package io.ralraro.studio.internal.core.studio.asyncapi.example.source

import com.fasterxml.jackson.databind.JsonNode

sealed interface OptionalPart {
    data class Present(val payload: JsonNode, val headers: JsonNode) : OptionalPart
    data object Absent : OptionalPart
    data object Ignore : OptionalPart
}
