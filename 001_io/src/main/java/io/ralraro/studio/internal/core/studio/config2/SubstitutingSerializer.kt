/*
 * Writes a JsonNode tree through Jackson, but at each path where the ConfigSubstitutor holds a
 * template, it writes the replacement string in place of the node. The substitutor comes from the
 * provider attribute SUBSTITUTION_ATTRIBUTE. serialize falls back to an empty substitutor when
 * that attribute is missing or holds another type. writeSubstituted then recurses through objects
 * and arrays, building breadcrumb paths the same way ConfigSubstitutor does.
 */
package io.ralraro.studio.internal.core.studio.config2

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.BreadCrumb

class SubstitutingSerializer : StdSerializer<JsonNode>(JsonNode::class.java) {
    private val mapper = ObjectMapper().registerKotlinModule()

    override fun serialize(value: JsonNode, gen: JsonGenerator, provider: SerializerProvider) {
        val substitution = provider.getAttribute(SUBSTITUTION_ATTRIBUTE) as? ConfigSubstitutor
            ?: ConfigSubstitutor.empty()
        writeSubstituted(value, path = BreadCrumb.from(), substitution, gen, provider)
    }

    private fun writeSubstituted(
        node: JsonNode,
        path: BreadCrumb,
        substitution: ConfigSubstitutor,
        gen: JsonGenerator,
        provider: SerializerProvider
    ) {
        // This check runs before the type switch, so a whole object or array can be replaced by
        // one string; toJsonText passes containers to the resolver as compact JSON text.
        val substituted = substitution.resolve(path, toJsonText(node))

        if (substituted != null) {
            gen.writeString(substituted)
            return
        }

        when {
            node is ObjectNode -> {
                gen.writeStartObject()
                node.properties().forEach { (key, value) ->
                    gen.writeFieldName(key)
                    writeSubstituted(value, path.plus(key), substitution, gen, provider)
                }
                gen.writeEndObject()
            }

            node is ArrayNode -> {
                gen.writeStartArray()
                node.forEachIndexed { idx, item ->
                    writeSubstituted(item, path.plus(idx.toString()), substitution, gen, provider)
                }
                gen.writeEndArray()
            }

            node.isTextual -> gen.writeString(node.asText())
            // Each numeric kind is written with its own type, so longs and big numbers keep their
            // full precision.
            node.isInt -> gen.writeNumber(node.intValue())
            node.isLong -> gen.writeNumber(node.longValue())
            node.isFloat -> gen.writeNumber(node.floatValue())
            node.isDouble -> gen.writeNumber(node.doubleValue())
            node.isBigInteger -> gen.writeNumber(node.bigIntegerValue())
            node.isBigDecimal -> gen.writeNumber(node.decimalValue())
            node.isBoolean -> gen.writeBoolean(node.booleanValue())
            node.isNull -> gen.writeNull()
            else -> gen.writeString(node.asText())
        }
    }

    /**
     * Text nodes give their raw text without quotes, while other scalars use toString, so the
     * number 8080 becomes the string 8080.
     */
    private fun toJsonText(node: JsonNode): String =
        if (node.isTextual) node.asText()
        else if (node.isObject || node.isArray) mapper.writeValueAsString(node)
        else node.toString()
}
