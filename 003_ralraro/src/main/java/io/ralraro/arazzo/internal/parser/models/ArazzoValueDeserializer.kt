package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import io.ralraro.arazzo.internal.async.ValueUtils
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.AnythingArrayValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.AnythingMapValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.BoolValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.DoubleValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.Expression
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.IntegerValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.NullValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.StringValue

/**
 * Custom deserializer for [ArazzoValue], capable of deserializing nested structures and
 * stringified JSON within string values into their native [ArazzoValue] types.
 *
 * For example: "{\"message\": \"stuff\", \"details\": {\"key\": \"value\"}}" will deserialize
 * into an [ArazzoValue.AnythingMapValue] with nested [StringValue] for "message" and
 * a nested [AnythingMapValue] for "details".
 *
 * This deserializer uses [isStringJson] to determine if a string should be
 * treated as JSON and parsed into its native type.
 */

class ArazzoValueDeserializer : StdDeserializer<ArazzoValue>(ArazzoValue::class.java) {
    /**
     * Deserializes a tree of a nested objects into an [ArazzoValue]. Nested JSON objects and arrays are
     * deserialized into [ArazzoValue.AnythingMapValue] or [ArazzoValue.AnythingArrayValue] respectively by traversing the
     * [JsonParser]'s parsed tree.
     */
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ArazzoValue {
        // The whole value is read as one tree first, so nested objects and arrays are converted
        // from a JsonNode rather than from a token stream.
        val node: JsonNode = p.codec.readTree(p)
        return nodeToArazzoValue(node)
    }

    /**
     * Converts a [JsonNode] to its representative [ArazzoValue] type. This method handles all JSON data types by
     * matching them to equivalent [ArazzoValue] representations:
     * - Objects to [ArazzoValue.AnythingMapValue]. All values within the map are recursively converted.
     * - Arrays to [ArazzoValue.AnythingArrayValue]. All elements are recursively converted.
     * - Booleans to [ArazzoValue.BoolValue].
     * - Numbers to [ArazzoValue.IntegerValue] for whole numbers or [ArazzoValue.DoubleValue] for floating-point numbers.
     * - Nulls to [ArazzoValue.NullValue].
     * - Strings to [ArazzoValue.StringValue]
     *     - or to [ArazzoValue.Expression] for valid Arazzo expression values
     *     - or, if the string is a stringified JSON, it passes the string to [ObjectMapper.readTree], then calls
     *     [nodeToArazzoValue] again with the parsed [JsonNode] to continue the conversion.
     * Any other node type is rejected with an [IllegalArgumentException].
     */
    private fun nodeToArazzoValue(node: JsonNode): ArazzoValue {
        return when {
            // Element order is kept, and an empty array gives an empty AnythingArrayValue.
            node.isArray -> AnythingArrayValue(node.map { nodeToArazzoValue(it) })
            // associate keeps the order of the object's properties. An empty object gives an empty
            // map.
            node.isObject -> AnythingMapValue(node.properties().associate { it.key to nodeToArazzoValue(it.value) })
            node.isBoolean -> BoolValue(node.booleanValue())
            // Ints stay Int and longs stay Long, e.g. 42 becomes an Int and 3000000000 becomes a
            // Long.
            node.isIntegralNumber -> IntegerValue(if (node.isLong) node.longValue() else node.intValue())
            node.isFloatingPointNumber -> DoubleValue(node.doubleValue())
            node.isNull -> NullValue
            node.isTextual -> {
                // Expressions are checked before JSON: isStringJson excludes them, so an
                // expression is never parsed as JSON.
                if(node.isStringJson()) {
                    // A string starting with '{' or '[' that is not valid JSON is kept as a
                    // StringValue. The result goes back through
                    // nodeToArazzoValue, so strings inside it that hold JSON are expanded as well.
                    val newNode = try {
                        ObjectMapper().readTree(node.textValue())
                    } catch (e: JsonProcessingException) {
                        null
                    }
                    newNode?.let { nodeToArazzoValue(it) } ?: StringValue(node.textValue())
                }
                else node.textValue().let {
                    // Any text that is not JSON-like is either an Expression or a plain
                    // StringValue.
                    when (ValueUtils.isExpression(it)) {
                        true -> node.textValue().let { Expression(ArazzoExpression(it)) }
                        else -> node.textValue().let { StringValue(it) }
                    }
                }
            }
            else -> throw IllegalArgumentException("Unsupported JSON node type: ${node.nodeType}")
        }
    }

    /**
     * Checks whether the provided [JsonNode] is a JSON-like string. A string is considered stringified JSON if it
     * is not an Arazzo expression and starts with '{' or '['.
     *
     * These cases represent serialized JSON objects or arrays that should be parsed as native [ArazzoValue] data
     * types instead of raw strings.
     */
    private fun JsonNode.isStringJson(): Boolean =
        isTextual
                && !ValueUtils.isExpression(textValue())
                && (textValue().startsWith("{")
                        || textValue().startsWith("["))
}
