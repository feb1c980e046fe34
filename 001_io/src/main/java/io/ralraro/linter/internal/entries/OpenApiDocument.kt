/*
 * Holds a parsed OpenAPI model together with its spec version, source, parse messages and the
 * optional raw text, tree and Jackson node.
 */
package io.ralraro.linter.internal.entries

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.ref.DocumentCache
import io.swagger.v3.oas.models.OpenAPI

data class OpenApiDocument(
    val openApi: OpenAPI,
    val version: OpenApiSpecVersion,
    val source: String,
    val parseMessages: List<String>,
    val rawText: String? = null,
    val rawTree: Map<String, Any?>? = null,
    val rawNode: JsonNode?
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it, and every instance, copies
     * included, builds its own cache over itself.
     */
    val resolver = DocumentCache(this)
}
