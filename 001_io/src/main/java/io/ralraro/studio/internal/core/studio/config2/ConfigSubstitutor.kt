/*
 * Finds each text value in a configuration tree that ConfigTemplateUtils reports as a template and
 * records it under its breadcrumb path. A serializer can later replace the value at that same path
 * with text built from the template. Factory.build walks the tree once through collectInto. When a
 * RefOrValueResolver is given, collectInto first passes each node through expandRef; fromJson
 * gives no resolver, so it skips that step. The map is fixed at construction, and resolve only
 * reads it, handing the stored template and the current value to the PlaceholderResolver.
 */
package io.ralraro.studio.internal.core.studio.config2

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import io.ralraro.core.BreadCrumb
import io.ralraro.core.config.ConfigTemplateUtils
import io.ralraro.core.config.v3.RefOrValueResolver
import io.ralraro.core.utilities.yamlMapper

class ConfigSubstitutor private constructor(
    private val templateNodes: Map<BreadCrumb, TextNode> = emptyMap(),
    private val resolver: PlaceholderResolver = TemplateResolver(),
) {
    /**
     * Returns null when no template was recorded at this exact path, so the caller writes the
     * value unchanged.
     */
    fun resolve(breadCrumb: BreadCrumb, value: String): String? {
        val node = templateNodes[breadCrumb] ?: return null
        return resolver.resolvePlaceholder(node.asText(), value)
    }

    companion object Factory {
        fun empty(): ConfigSubstitutor = ConfigSubstitutor()

        fun fromJson(node: JsonNode): ConfigSubstitutor = build(node, resolver = null)

        fun build(
            node: JsonNode,
            resolver: RefOrValueResolver?,
            placeholderResolver: PlaceholderResolver = TemplateResolver()
        ): ConfigSubstitutor {
            val map = collectTemplates(node, resolver = resolver)
            return ConfigSubstitutor(map, placeholderResolver)
        }

        private fun collectTemplates(
            node: JsonNode,
            path: BreadCrumb = BreadCrumb.from(),
            resolver: RefOrValueResolver? = null
        ): Map<BreadCrumb, TextNode> {
            return buildMap {
                collectInto(node, path, this, resolver)
            }
        }

        private fun collectInto(
            node: JsonNode,
            path: BreadCrumb,
            templateNodes: MutableMap<BreadCrumb, TextNode>,
            resolver: RefOrValueResolver?
        ) {
            // Array elements use their index as a path segment, so the second element under
            // "servers" is keyed servers, then "1". SubstitutingSerializer must build paths the
            // same way for its lookups to match.
            when (val resolved = expandRef(node, resolver)) {
                is ObjectNode -> resolved.properties().forEach { (name, value) ->
                    collectInto(value, path.plus(name), templateNodes, resolver)
                }

                is ArrayNode -> resolved.forEachIndexed { i, element ->
                    collectInto(element, path.plus(i.toString()), templateNodes, resolver)
                }

                is TextNode -> if (ConfigTemplateUtils.isConfigTemplate(resolved.asText())) {
                    // Only matching text leaves are stored: numbers, booleans, nulls and
                    // non-template strings are never recorded.
                    templateNodes[path] = resolved
                }

                else -> Unit
            }
        }

        // Replaces a `$ref` object by the referenced node, laying any sibling properties over a copy of it.
        private fun expandRef(node: JsonNode, resolver: RefOrValueResolver?): JsonNode {
            if (resolver == null || node !is ObjectNode) return node

            val ref = node.path("\$ref").asText()
            if (ref.isBlank()) return node

            // If resolving or converting the reference fails, the original object is kept, so its
            // own properties, including the $ref text itself, are walked instead.
            val resolved = runCatching {
                val value = resolver.resolveRef(ref)
                value as? JsonNode ?: yamlMapper.valueToTree<JsonNode>(value)
            }.getOrElse {
                return node
            }

            // A referenced array or scalar replaces the node outright, and any sibling properties
            // are dropped.
            if (resolved !is ObjectNode) return resolved

            val hasSiblings = node.fieldNames().asSequence().any { it != "\$ref" }
            if (!hasSiblings) return resolved

            // Copying leaves the resolver's node untouched; a sibling with the same name as a
            // referenced field replaces that field.
            val merged = resolved.deepCopy<ObjectNode>()
            node.properties().forEach { (k, v) ->
                if (k != "\$ref") merged.set<JsonNode>(k, v)
            }

            return merged
        }
    }
}
