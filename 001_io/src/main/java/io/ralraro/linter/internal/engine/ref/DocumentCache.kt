/*
 * Serves parsed trees by file path: the wrapped document's own path returns its node, and any
 * other path is read from disk once and kept by its absolute normalized form.
 */
package io.ralraro.linter.internal.engine.ref

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.entries.OpenApiDocument
import java.nio.file.Path

class DocumentCache(private val source: OpenApiDocument) {
    private val rootPath: String = normalizePath(source.source)
    private val rootNode: JsonNode? by lazy { JsonUtils.rootOf(source) }
    private val documents = mutableMapOf<String, JsonNode?>()

    fun getDocument(path: String): JsonNode? {
        val absolute = normalizePath(path)
        if (absolute == rootPath) return rootNode

        return synchronized(documents) {
            documents[absolute] ?: JsonUtils.readNode(Path.of(absolute)).also { documents[absolute] = it }
        }
    }

    /**
     * Both the cache keys and rootPath use this form, so "./a/../x.yaml" and its absolute path
     * match.
     */
    fun normalizePath(path: String): String =
        Path.of(path).toAbsolutePath().normalize().toString()
}
