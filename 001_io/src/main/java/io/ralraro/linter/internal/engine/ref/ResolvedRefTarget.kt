/*
 * Holds a ref's target file tree, normalized file path and fragment pointer.
 */
package io.ralraro.linter.internal.engine.ref

import com.fasterxml.jackson.databind.JsonNode

internal data class ResolvedRefTarget(
    val source: String,
    val pointer: String,
    val root: JsonNode
)
