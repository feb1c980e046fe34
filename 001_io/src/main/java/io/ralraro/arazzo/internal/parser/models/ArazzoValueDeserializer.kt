/*
 * Turns any JSON tree into the ArazzoValue hierarchy. deserialize reads the complete tree from the
 * parser, then nodeToArazzoValue walks it. Arrays and objects recurse, and each scalar maps by its
 * node type. getNullValue makes a JSON null become NullValue rather than a Kotlin null.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.TreeNode
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

class ArazzoValueDeserializer : StdDeserializer<ArazzoValue>(ArazzoValue::class.java) {
    override fun getNullValue(ctxt: DeserializationContext?): ArazzoValue {
        return ArazzoValue.NullValue
    }

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ArazzoValue {
        val node: TreeNode = p.codec.readTree(p)
        return nodeToArazzoValue(node as JsonNode)
    }

    private fun nodeToArazzoValue(node: JsonNode): ArazzoValue {
        return when {
            node.isArray -> ArazzoValue.AnythingArrayValue(node.map { nodeToArazzoValue(it) })
            // associate builds an insertion-ordered map, so the resulting map keeps the source
            // field order.
            node.isObject -> ArazzoValue.AnythingMapValue(node.properties().associate { it.key to nodeToArazzoValue(it.value) })
            node.isNull -> ArazzoValue.NullValue
            node.isTextual -> ArazzoValue.StringValue(node.textValue())
            node.isBoolean -> ArazzoValue.BoolValue(node.booleanValue())
            // Integral and floating nodes both carry the BigDecimal from decimalValue. Only the
            // node type decides between IntegerValue and DoubleValue. Other node kinds, such as
            // binary or POJO nodes, reach the else branch and throw.
            node.isIntegralNumber -> ArazzoValue.IntegerValue(node.decimalValue())
            node.isFloatingPointNumber -> ArazzoValue.DoubleValue(node.decimalValue())
            else -> throw IllegalArgumentException("Unsupported JSON node type: ${node.nodeType}")
        }
    }
}
