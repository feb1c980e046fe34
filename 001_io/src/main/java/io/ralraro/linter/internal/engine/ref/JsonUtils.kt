/*
 * Parses JSON or YAML text into Jackson trees or maps, resolves JSON pointers inside a tree, and
 * walks a tree depth-first, reporting each node with its pointer. Text whose first non-blank
 * character is '{' goes to the JSON mapper and anything else to the YAML mapper. Read or parse
 * failures return null instead of throwing.
 */
package io.ralraro.linter.internal.engine.ref

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.linter.internal.entries.OpenApiDocument
import io.ralraro.linter.internal.model.SourceLocation
import java.nio.file.Files
import java.nio.file.Path

internal object JsonUtils {
    data class LocatedNode(
        val node: JsonNode,
        val pointer: String,
        val key: String? = null
    )

    fun rootOf(doc: OpenApiDocument): JsonNode? = doc.rawNode

    fun OpenApiDocument.rootNode(): JsonNode? = rootOf(this)

    fun parseMap(text: String): Map<String, Any?>? = runCatching {
        if (text.trimStart().startsWith("{")) {
            jsonMapper.readValue(text, object : TypeReference<Map<String, Any?>>() {})
        } else {
            yamlMapper.readValue(text, object : TypeReference<Map<String, Any?>>() {})
        }
    }.getOrNull()

    fun parseTree(text: String): JsonNode? = runCatching {
        if (text.trimStart().startsWith("{")) {
            jsonMapper.readTree(text)
        } else {
            yamlMapper.readTree(text)
        }
    }.getOrNull()

    fun readNode(path: Path): JsonNode? {
        val text = runCatching { Files.readString(path) }.getOrNull() ?: return null
        return parseTree(text)
    }

    fun resolvePointer(node: JsonNode?, pointer: String?): JsonNode? {
        if (node == null) return null
        // A null pointer, or a null from normalizePointer, falls back to the whole tree.
        val target = pointer?.let { SourceLocation.normalizePointer(it) } ?: "#/"
        if (target == "#/" || target == "#") return node

        // Jackson's at() takes the pointer without '#', so "#/paths/~1pets" becomes
        // "/paths/~1pets". A path that isn't there yields MissingNode, which is returned as null.
        val ptr = target.removePrefix("#")
        val resolved = node.at(ptr)
        return if (resolved.isMissingNode) null else resolved
    }

    /**
     * The extension and the plain toObject below compile to the same JVM signature, so this one
     * gets a separate JVM name.
     */
    @JvmName("toObjectOf")
    fun JsonNode?.toObject(): Any? = toObject(this)

    fun toObject(node: JsonNode?): Any? {
        if (node == null || node.isNull) return null
        return jsonMapper.convertValue(node, Any::class.java)
    }

    fun walk(node: JsonNode, pointer: String = "", key: String? = null, visitor: (LocatedNode) -> Unit) {
        // The root gets "#", and each child adds its escaped key or index. For example, key "a/b"
        // under the root gives "#/a~1b", and index 2 below that gives "#/a~1b/2".
        val currentPointer = if (pointer.isEmpty()) "#" else pointer
        visitor(LocatedNode(node, currentPointer, key))

        when {
            node.isObject -> node.properties().forEach { (childKey, value) ->
                walk(value, "$currentPointer/${escapePointerToken(childKey)}", childKey, visitor)
            }
            node.isArray -> node.withIndex().forEach { (index, value) ->
                walk(value, "$currentPointer/$index", index.toString(), visitor)
            }
            else -> Unit
        }
    }

    /**
     * '~' is escaped before '/', so "a/b" becomes "a~1b" and not "a~01b".
     */
    private fun escapePointerToken(token: String): String =
        token.replace("~", "~0").replace("/", "~1")

    private val yamlMapper = ObjectMapper(YAMLFactory())
    private val jsonMapper = ObjectMapper()
}
