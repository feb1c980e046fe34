/*
 * Reads the whole JSON node first, then decides. Text that ValueUtils.isExpression accepts becomes
 * an expression, and every other node goes through ArazzoValue's own Jackson mapping as a literal.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import io.ralraro.arazzo.internal.async.ValueUtils

class ExpressionOrValueDeserializer :
    StdDeserializer<ExpressionOrValue>(ExpressionOrValue::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ExpressionOrValue {
        // The parser's codec must be an ObjectMapper, because treeToValue below needs one.
        val codec = p.codec!! as ObjectMapper
        val node = codec.readTree<JsonNode>(p)

        // Numbers, objects and arrays skip this branch.
        if (node.isTextual && ValueUtils.isExpression(node.asText())) {
            return ExpressionOrValue(null, ArazzoExpression(node.asText()))
        }

        // Otherwise, it's a literal Value
        val v: ArazzoValue = codec.treeToValue(node, ArazzoValue::class.java)
        return ExpressionOrValue(v, null)
    }
}
