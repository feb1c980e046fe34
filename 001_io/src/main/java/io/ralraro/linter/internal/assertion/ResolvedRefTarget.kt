/*
 * Holds where a reference resolved: the source, the pointer and the Jackson node found there.
 */
package io.ralraro.linter.internal.assertion

import com.fasterxml.jackson.databind.JsonNode

internal data class ResolvedRefTarget(
    val source: String,
    val pointer: String,
    val node: JsonNode
)
