/*
 * Turns Jackson nodes into JSON-Schema-style type names and printable values for lint messages.
 * The enum rule uses describeType both to compare against declared types and to word its messages.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode

object NodeDescriptions {
    private fun typeNameOf(node: JsonNode): String = when {
        node.isNull -> "null"
        node.isTextual -> "string"
        node.isBoolean -> "boolean"
        // Integral nodes map to "integer"; floating-point and big-decimal nodes map to "number".
        node.isIntegralNumber -> "integer"
        node.isFloatingPointNumber -> "number"
        node.isBigDecimal -> "number"
        node.isArray -> "array"
        node.isObject -> "object"
        else -> "object"
    }

    private fun valueToString(node: JsonNode): String = when {
        node.isNull -> "null"
        // Text comes back without quotes and every other node as its JSON text, so the string "1"
        // and the number 1 print alike.
        node.isTextual -> node.asText()
        else -> node.toString()
    }

    fun describeType(node: JsonNode): String = typeNameOf(node)

    fun describeValue(node: JsonNode): String = valueToString(node)
}
