/*
 * Converts a SnakeYAML node tree into Jackson JsonNode values, wrapping each outcome in EditResult
 * so that a failure replaces the whole result. convertNode picks a branch by node kind, and
 * mappings and sequences call back into it for their children. Scalars become null, boolean,
 * integer, decimal or text nodes according to their resolved tag. Mapping keys must be scalar and
 * unique, or the result is an INVALID_SOURCE or CONFLICT failure.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.combine
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag
import java.math.BigDecimal
import java.math.BigInteger

internal object YamlNodeConverter {
    /**
     * Any node kind other than scalar, mapping or sequence becomes an INVALID_SOURCE failure.
     */
    fun convertNode(node: Node): EditResult<JsonNode> {
        return when (node) {
            is ScalarNode -> convertScalar(node)
            is MappingNode -> convertMapping(node)
            is SequenceNode -> convertSequence(node)
            else -> invalidSourceError("Unsupported YAML node ${node.nodeId}.")
        }
    }

    private fun convertMapping(node: MappingNode): EditResult<JsonNode> {
        val target = JsonNodeFactory.instance.objectNode()
        // Keys are compared by their scalar text, so the keys 1 and "1" count as duplicates.
        val seen = linkedSetOf<String>()
        for (tuple in node.value) {
            when (val key = parseKey(tuple)) {
                is EditResult.Success -> {
                    if (!seen.add(key.value)) {
                        return duplicateKeyError(key.value)
                    }
                    // A failing value returns at once, so the partly filled target is dropped.
                    when (val value = convertNode(tuple.valueNode)) {
                        is EditResult.Success -> target.set<JsonNode>(key.value, value.value)
                        is EditResult.Failure -> return value
                    }
                }
                is EditResult.Failure -> return key
            }
        }
        return EditResult.Success(target)
    }

    private fun convertSequence(node: SequenceNode): EditResult<JsonNode> {
        // Every element is converted before combine looks at the results, and a failed combined
        // result is returned in place of the array.
        return node.value
            .map(::convertNode)
            .let { converted ->
                when (val combined = converted.combine()) {
                    is EditResult.Success -> EditResult.Success(JsonNodeFactory.instance.arrayNode().apply { combined.value.forEach { add(it) } })
                    is EditResult.Failure -> combined
                }
            }
    }

    private fun parseKey(tuple: NodeTuple): EditResult<String> {
        // A mapping or sequence used as a key yields null here, which becomes an INVALID_SOURCE
        // failure.
        val key = (tuple.keyNode as? ScalarNode)?.value
        return key?.let { EditResult.Success(it) }
            ?: invalidSourceError("Mapping key is not a scalar value.")
    }

    private fun duplicateKeyError(key: String): EditResult<JsonNode> {
        return EditResult.failure(ErrorCode.CONFLICT, "Mapping contains duplicate key '$key'.")
    }

    private fun convertScalar(node: ScalarNode): EditResult<JsonNode> {
        val tag = node.tag
        return when {
            tag == Tag.NULL -> EditResult.Success(JsonNodeFactory.instance.nullNode())
            // Only "true", "yes" or "on", in any case, yields true; every other BOOL-tagged value becomes false.
            tag == Tag.BOOL -> EditResult.Success(JsonNodeFactory.instance.booleanNode(node.value.lowercase() in setOf("true", "yes", "on")))
            // For example, "0x1F" parses with radix 16 to 31 and becomes an int node, while
            // "1_000" becomes 1000.
            tag == Tag.INT -> parseIntegerLiteral(node.value)?.let(::toJsonNumber)
                ?: invalidSourceError("Integer scalar '${node.value}' could not be read.")
            tag == Tag.FLOAT -> convertFloat(node)
            else -> parsePrefixedInteger(node)?.let(::toJsonNumber)
                ?: EditResult.Success(JsonNodeFactory.instance.textNode(node.value))
        }
    }

    private fun convertFloat(node: ScalarNode): EditResult<JsonNode> {
        val normalized = node.value.replace("_", "")
        return runCatching { BigDecimal(normalized) }
            .map { EditResult.Success(JsonNodeFactory.instance.numberNode(it)) }
            .getOrElse {
                normalized.toDoubleOrNull()?.let { number -> EditResult.Success(JsonNodeFactory.instance.numberNode(number)) }
                    ?: invalidSourceError("Floating-point scalar '${node.value}' could not be read.")
            }
    }

    private fun toJsonNumber(value: BigInteger): EditResult<JsonNode> {
        return when {
            // bitLength ignores the sign, so 2147483647 and -2147483648 (31 bits) stay Int, and
            // 2147483648 (32 bits) becomes Long.
            value.bitLength() <= 31 -> EditResult.Success(JsonNodeFactory.instance.numberNode(value.toInt()))
            value.bitLength() <= 63 -> EditResult.Success(JsonNodeFactory.instance.numberNode(value.toLong()))
            else -> EditResult.Success(JsonNodeFactory.instance.numberNode(value))
        }
    }

    // Untagged plain scalars are read as integers only when they carry a hex, octal or binary prefix.
    private fun parsePrefixedInteger(node: ScalarNode): BigInteger? {
        // Quoted scalars such as '0x10' are never numbers and stay text.
        if (!node.isPlain) return null
        val value = node.value.removePrefix("+").removePrefix("-")
        val prefixed = value.startsWith("0x", ignoreCase = true) ||
            value.startsWith("0o", ignoreCase = true) ||
            value.startsWith("0b", ignoreCase = true)
        // The original value, sign included, is parsed here, and bad digits give null, so an
        // untagged "0x1G" stays a text node.
        return parseIntegerLiteral(node.value).takeIf { prefixed }
    }

    private fun parseIntegerLiteral(input: String): BigInteger? {
        val normalized = input.replace("_", "")
        // The magnitude is parsed without its sign and negated afterwards: "-0b101" gives radix 2,
        // digits "101", 5, and then -5.
        val sign = if (normalized.startsWith("-")) -1 else 1
        val unsigned = normalized.removePrefix("+").removePrefix("-")
        val (radix, digits) = when {
            unsigned.startsWith("0x", ignoreCase = true) -> 16 to unsigned.substring(2)
            unsigned.startsWith("0o", ignoreCase = true) -> 8 to unsigned.substring(2)
            unsigned.startsWith("0b", ignoreCase = true) -> 2 to unsigned.substring(2)
            else -> 10 to unsigned
        }
        // BigInteger throws on empty digits, as with "0x", or on digits outside the radix, and
        // runCatching turns that into null.
        return runCatching { val parsed = BigInteger(digits, radix); if (sign < 0) parsed.negate() else parsed }.getOrNull()
    }

    /**
     * The type parameter lets the same helper build failures for both String and JsonNode results.
     */
    private fun <T> invalidSourceError(message: String): EditResult<T> {
        return EditResult.failure(ErrorCode.INVALID_SOURCE, message)
    }
}
