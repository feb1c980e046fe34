/*
 * Holds a node reached after following refs, with its file and pointer.
 */
package io.ralraro.linter.internal.engine.ref

import com.fasterxml.jackson.databind.JsonNode

internal data class ResolvedNode(
    val node: JsonNode,
    val source: String,
    val pointer: String
)
