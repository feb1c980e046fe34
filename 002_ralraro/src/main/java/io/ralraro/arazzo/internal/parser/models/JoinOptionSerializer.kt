/*
 * Writes a JoinOption back to JSON as a bare boolean or as an array of step-name strings, matching
 * the shapes the deserializer accepts.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

internal class JoinOptionSerializer : JsonSerializer<JoinOption>() {
    override fun serialize(value: JoinOption, gen: JsonGenerator, serializers: SerializerProvider) {
        when (value) {
            is JoinOption.Bool -> gen.writeBoolean(value.value)
            is JoinOption.Steps -> {
                // Steps are written in list order, so a round trip keeps their order.
                gen.writeStartArray()
                value.steps.forEach { gen.writeString(it) }
                gen.writeEndArray()
            }
        }
    }
}
