/*
 * Builds SnakeYAML nodes from Jackson JSON trees and from plain strings, choosing quoting and
 * collection style by the target format. toNode dispatches on the JSON node kind: objects and
 * arrays recurse through mappingFrom and sequenceFrom, other values go through scalarFrom. The
 * first failure anywhere in the tree is returned at once and any partly built nodes are dropped.
 * JSON output uses double-quoted strings and flow collections; YAML output uses plain strings and
 * block collections, with keys quoted only when needed.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.studio.internal.core.studio.document.edit.DocumentPresentation
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag

object YamlNodeBuilder {
    /**
     * A key stays plain only if the whole key matches: a letter or underscore, then letters,
     * digits, underscore, dot, slash or hyphen; e.g. "a.b" matches, "1a" and "a b" do not.
     */
    private val plainScalarPattern = Regex("[A-Za-z_][A-Za-z0-9_./-]*")

    private val reservedWords = setOf("null", "~", "true", "false", "yes", "no", "on", "off")

    fun isUnsafeKey(key: String): Boolean {
        // Blank keys and keys holding any character below 0x20 or DEL are refused, e.g. a key
        // containing a tab.
        return key.isBlank() || key.any { char -> char.code < 0x20 || char.code == 0x7F }
    }

    fun scalarOf(value: String, format: DocumentPresentation.Format): ScalarNode {
        val style = quoteStyle(format, value)
        return ScalarNode(Tag.STR, true, value, null, null, style)
    }

    fun toNode(node: JsonNode, format: DocumentPresentation.Format): EditResult<Node> {
        return when {
            node.isObject -> mappingFrom(node, format)
            node.isArray -> sequenceFrom(node, format)
            else -> scalarFrom(node, format)?.let { EditResult.Success<Node>(it) }
                ?: EditResult.failure(ErrorCode.UNSUPPORTED_SOURCE, "Replacement value is not supported, found ${node.nodeType}")
        }
    }

    private fun scalarFrom(node: JsonNode, format: DocumentPresentation.Format): ScalarNode? {
        return when {
            // Non-string scalars are always plain and carry an explicit tag; numbers keep
            // Jackson's text form, e.g. 1.5 becomes "1.5", and booleans become "true" or "false".
            node.isNull -> plainScalar(Tag.NULL, "null")
            node.isIntegralNumber -> plainScalar(Tag.INT, node.toString())
            node.isBoolean -> plainScalar(Tag.BOOL, node.asBoolean().toString())
            node.isFloatingPointNumber -> plainScalar(Tag.FLOAT, node.toString())
            // String values keep the STR tag, and their style depends only on the format, unlike
            // keys.
            node.isTextual -> ScalarNode(Tag.STR, true, node.textValue(), null, null, scalarStyleFor(format))
            else -> null
        }
    }

    private fun plainScalar(tag: Tag, value: String) =
        ScalarNode(tag, true, value, null, null, DumperOptions.ScalarStyle.PLAIN)

    private fun scalarStyleFor(format: DocumentPresentation.Format): DumperOptions.ScalarStyle =
        if (format == DocumentPresentation.Format.JSON) DumperOptions.ScalarStyle.DOUBLE_QUOTED
        else DumperOptions.ScalarStyle.PLAIN

    // Keys that YAML could read as another type, or that need escaping, are quoted.
    private fun quoteStyle(format: DocumentPresentation.Format, value: String): DumperOptions.ScalarStyle {
        return when {
            format == DocumentPresentation.Format.JSON -> DumperOptions.ScalarStyle.DOUBLE_QUOTED
            // The reserved check uses the lowercased key, so "Yes" is quoted like "yes"; "name"
            // stays plain, and "my key" is quoted because the space breaks the pattern.
            !plainScalarPattern.matches(value) || value.lowercase() in reservedWords -> DumperOptions.ScalarStyle.DOUBLE_QUOTED
            else -> DumperOptions.ScalarStyle.PLAIN
        }
    }

    private fun flowStyleFor(format: DocumentPresentation.Format): DumperOptions.FlowStyle =
        if (format == DocumentPresentation.Format.JSON) DumperOptions.FlowStyle.FLOW
        else DumperOptions.FlowStyle.BLOCK

    private fun mappingFrom(node: JsonNode, format: DocumentPresentation.Format): EditResult<Node> {
        val tuples = mutableListOf<NodeTuple>()
        // Properties keep the JSON object's order, and each key is checked before its value is
        // converted, so an unsafe key fails even when its value would also fail.
        for ((key, child) in node.properties().toList()) {
            if (isUnsafeKey(key)) {
                return EditResult.failure(ErrorCode.UNSUPPORTED_SOURCE, "Replacement contains an unsafe mapping key '$key'.")
            }
            val value = when (val result = toNode(child, format)) {
                is EditResult.Success -> result.value
                is EditResult.Failure -> return result
            }
            // Keys go through scalarOf, so they get the same format-based quoting as newScalar.
            tuples += NodeTuple(scalarOf(key, format), value)
        }
        return EditResult.Success(MappingNode(Tag.MAP, tuples, flowStyleFor(format)))
    }

    private fun sequenceFrom(node: JsonNode, format: DocumentPresentation.Format): EditResult<Node> {
        // Items keep their order, and an empty array yields an empty sequence rather than a
        // failure.
        val items = node.elements().asSequence().toList()
        val values = mutableListOf<Node>()
        for (item in items) {
            val value = when (val result = toNode(item, format)) {
                is EditResult.Success -> result.value
                is EditResult.Failure -> return result
            }
            values += value
        }
        return EditResult.Success(SequenceNode(Tag.SEQ, values, flowStyleFor(format)))
    }
}
