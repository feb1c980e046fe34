/*
 * Follows $ref values across files. resolveTarget splits a ref into a file part and a fragment,
 * finds the file relative to the referring one, and fetches its tree through the document's
 * resolver cache. resolveNode repeats this until it reaches a node without a textual $ref. It
 * returns null on a cycle or on a target it cannot resolve.
 */
package io.ralraro.linter.internal.engine.ref

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.entries.OpenApiDocument
import io.ralraro.linter.internal.model.SourceLocation
import java.nio.file.Path

internal object RefResolver {
    fun resolveTarget(doc: OpenApiDocument, filePath: String, ref: String): ResolvedRefTarget? {
        val parts = ref.split("#", limit = 2)
        val refPath = parts[0]
        val fragment = parts.getOrNull(1)
        // The fragments "/components/x" and "components/x" are both built as "#/components/x", and
        // a ref with no fragment points at the whole file.
        val pointer = SourceLocation.normalizePointer(
            if (fragment.isNullOrBlank()) "#/" else "#/${fragment.removePrefix("/")}"
        ) ?: "#/"

        val targetPath = if (refPath.isBlank()) {
            filePath
        } else {
            // A relative file path resolves against the referring file's directory, so
            // "schemas/pet.yaml" from /api/root.yaml gives /api/schemas/pet.yaml.
            val resolved: Path = Path.of(filePath).toAbsolutePath().normalize().parent.resolve(refPath).normalize()
            resolved.toString()
        }

        val root = doc.resolver.getDocument(targetPath) ?: return null
        return ResolvedRefTarget(source = doc.resolver.normalizePath(targetPath), pointer = pointer, root = root)
    }

    fun resolveNode(
        doc: OpenApiDocument,
        node: JsonNode,
        source: String,
        pointer: String,
        visited: MutableSet<String> = linkedSetOf()
    ): ResolvedNode? {
        if (!node.isObject) return ResolvedNode(node, source, pointer)

        val refNode = node.get("\$ref")
        if (refNode == null || !refNode.isTextual) {
            return ResolvedNode(node, source, pointer)
        }

        // A ref already followed from the same source means a cycle
        val refKey = "$source::${refNode.asText()}"
        if (!visited.add(refKey)) return null

        val target = resolveTarget(doc, source, refNode.asText()) ?: return null
        val resolved = JsonUtils.resolvePointer(target.root, target.pointer) ?: return null
        return resolveNode(doc, resolved, target.source, target.pointer, visited)
    }
}
