/*
 * Pairs a JSON node with its type label, optional key and parent type, source location, and its
 * own IndexedNode ancestors.
 */
package io.ralraro.linter.internal.assertion

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.model.SourceLocation

internal data class IndexedNode(
    val type: String,
    val node: JsonNode,
    val key: String?,
    val parentType: String?,
    val location: SourceLocation,
    val ancestors: List<IndexedNode>
)
