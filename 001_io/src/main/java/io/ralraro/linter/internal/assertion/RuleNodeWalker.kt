/*
 * Builds a typed index of an OpenAPI document's raw JSON tree for configurable rules. A
 * depth-first walk records each node, then uses its type's NodeSpec to choose which children to
 * visit and which type each one gets. A $ref is followed to its target, and a per-path visited set
 * stops cycles.
 */
package io.ralraro.linter.internal.assertion

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.entries.OpenApiDocument
import io.ralraro.linter.internal.engine.ref.JsonUtils
import io.ralraro.linter.internal.engine.ref.RefResolver
import io.ralraro.linter.internal.model.SourceLocation

internal object RuleNodeWalker {
    /**
     * Keys that mark a root object as a path item when it has none of the root markers.
     */
    private val pathItemKeys = setOf(
        "get", "put", "post", "delete", "options", "head", "patch", "trace",
        "servers", "parameters", "summary", "description"
    )

    /**
     * Throws IllegalArgumentException without a raw node. Each parent is recorded before its
     * children, so the list and each byType bucket follow walk order.
     */
    fun buildNodes(doc: OpenApiDocument, nodeSpecs: Map<String, NodeSpec>): NodeIndex {
        val rootNode = doc.rawNode ?: throw IllegalArgumentException("Configurable rules require raw OpenAPI node tree.")
        val nodes = mutableListOf<IndexedNode>()
        val byType = linkedMapOf<String, MutableList<IndexedNode>>()

        fun add(node: IndexedNode) {
            nodes += node
            byType.getOrPut(node.type) { mutableListOf() } += node
        }

        fun visit(
            type: String,
            node: JsonNode,
            location: SourceLocation,
            key: String?,
            parentType: String?,
            parents: List<IndexedNode>,
            visited: Set<String>,
            source: String
        ) {
            // The node keeps its own JSON and location even when a $ref is followed below, and
            // parents lists its ancestors root first, without itself.
            val self = IndexedNode(type, node, key, parentType, location, parents)
            add(self)

            // A type with no NodeSpec is indexed but never descended into.
            val spec = nodeSpecs[type] ?: return
            var target = node
            var targetLocation = location
            var targetSource = source
            var targetVisited = visited
            if (node.isObject) {
                // Follow a $ref unless its target was already visited on this path (cycle guard)
                node.get("\$ref")?.takeIf { !it.isNull }?.asText()?.let { ref ->
                    val resolved = RefResolver.resolveTarget(doc, source, ref)
                    if (resolved != null) {
                        val resolvedKey = resolved.source + "#" + resolved.pointer
                        val resolvedNode = JsonUtils.resolvePointer(resolved.root, resolved.pointer)
                        // The target only supplies the children, and locations below it restart at
                        // the target's pointer. If the target is unresolved or already on this
                        // chain, the $ref object itself is walked. Because visited is per path, a
                        // target reached by two paths is indexed twice.
                        if (resolvedNode != null && resolvedKey !in visited) {
                            target = resolvedNode
                            targetLocation = SourceLocation(resolved.source, resolved.pointer)
                            targetSource = resolved.source
                            targetVisited = visited + resolvedKey
                        }
                    }
                }
            }

            when (spec.kind) {
                NodeKind.LIST -> {
                    // Items are keyed by index as text, e.g. "0"; with no itemType, every item is
                    // skipped.
                    if (!target.isArray) return
                    target.forEachIndexed { index, child ->
                        visit(
                            type = spec.itemType ?: return@forEachIndexed,
                            node = child,
                            location = targetLocation.child(index),
                            key = index.toString(),
                            parentType = type,
                            parents = parents + self,
                            visited = targetVisited,
                            source = targetSource
                        )
                    }
                }
                // A non-object target, or a null valueType, yields no children.
                NodeKind.MAP -> {
                    if (!target.isObject) return
                    target.properties().forEach { (entryKey, value) ->
                        visit(
                            type = spec.valueType ?: return@forEach,
                            node = value,
                            location = targetLocation.child(entryKey),
                            key = entryKey,
                            parentType = type,
                            parents = parents + self,
                            visited = targetVisited,
                            source = targetSource
                        )
                    }
                }
                NodeKind.PATHS -> {
                    if (!target.isObject) return
                    // Only keys starting with "/" become PathItem nodes, so "/pets" is visited and
                    // "x-internal" is skipped.
                    target.properties().forEach { (pathKey, value) ->
                        if (pathKey.startsWith("/")) {
                            visit(
                                type = "PathItem",
                                node = value,
                                location = targetLocation.child(pathKey),
                                key = pathKey,
                                parentType = type,
                                parents = parents + self,
                                visited = targetVisited,
                                source = targetSource
                            )
                        }
                    }
                }
                NodeKind.OBJECT, NodeKind.SCHEMA_OR_BOOLEAN -> {
                    // Declared properties are visited in spec order, and absent ones are skipped.
                    // On a non-object target get returns null, so a boolean schema has no declared
                    // children.
                    for ((propKey, descriptor) in spec.properties) {
                        val child = target.get(propKey) ?: continue
                        visit(
                            type = typeName(descriptor, child) ?: continue,
                            node = child,
                            location = targetLocation.child(propKey),
                            key = propKey,
                            parentType = type,
                            parents = parents + self,
                            visited = targetVisited,
                            source = targetSource
                        )
                    }
                    // Every key starting with "x-" is also indexed as a SpecExtension.
                    if (target.isObject) {
                        target.properties().forEach { (extKey, value) ->
                            if (extKey.startsWith("x-")) {
                                visit(
                                    type = "SpecExtension",
                                    node = value,
                                    location = targetLocation.child(extKey),
                                    key = extKey,
                                    parentType = type,
                                    parents = parents + self,
                                    visited = targetVisited,
                                    source = targetSource
                                )
                            }
                        }
                    }
                }
            }
        }

        // The root location uses the source as given, while $ref resolution uses the
        // resolver-normalized path.
        visit(
            type = classify(rootNode),
            node = rootNode,
            location = SourceLocation(doc.source, "#"),
            key = null,
            parentType = null,
            parents = emptyList(),
            visited = emptySet(),
            source = doc.resolver.normalizePath(doc.source)
        )

        return NodeIndex(nodes, byType)
    }

    /**
     * A root with openapi, swagger, paths or info is Root. One like {"get": {...}} is PathItem,
     * and anything else, a non-object included, is Schema.
     */
    private fun classify(node: JsonNode): String {
        if (!node.isObject) return "Schema"
        if (listOf("openapi", "swagger", "paths", "info").any(node::has)) return "Root"
        if (node.fieldNames().asSequence().any { it in pathItemKeys }) return "PathItem"
        return "Schema"
    }

    /**
     * A null result skips the child; a JSON boolean such as additionalProperties: false becomes
     * BooleanLiteral.
     */
    private fun typeName(hint: TypeHint?, node: JsonNode): String? {
        return when (hint) {
            null -> null
            is NamedType -> hint.type
            SchemaOrBooleanDescriptor -> if (node.isBoolean) "BooleanLiteral" else "Schema"
        }
    }

    /**
     * Gives an object's field names in order; otherwise the node's own key, e.g. "2" for the third
     * item, or an empty list for the root.
     */
    fun childKeys(node: IndexedNode): List<String> {
        return if (node.node.isObject) {
            node.node.fieldNames().asSequence().toList()
        } else {
            listOfNotNull(node.key)
        }
    }
}
