/*
 * Writes an ArazzoValue back to JSON, mirroring the deserializer. Arrays and maps call serialize
 * again for each element or entry, and scalars go straight to the generator. serializeWithType
 * ignores the TypeSerializer, so no type id is written even where a polymorphic type such as
 * ArazzoResolvableValue is involved.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.jsontype.TypeSerializer
import com.fasterxml.jackson.databind.ser.std.StdSerializer

class ArazzoValueSerializer: StdSerializer<ArazzoValue>(ArazzoValue::class.java)  {
    override fun serialize(value: ArazzoValue, gen: JsonGenerator, provider: SerializerProvider) {
        when(value) {
            is ArazzoValue.AnythingArrayValue -> {
                gen.writeStartArray()
                value.value.forEach { element -> serialize(element, gen, provider) }
                gen.writeEndArray()
            }

            is ArazzoValue.AnythingMapValue -> {
                gen.writeStartObject()
                // The lambda's value shadows the outer value. Each field name is written first,
                // then its value is serialized recursively.
                value.value.forEach { (key, value) ->
                    gen.writeFieldName(key)
                    serialize(value, gen, provider)
                }
                gen.writeEndObject()
            }
            is ArazzoValue.BoolValue -> gen.writeBoolean(value.value)
            is ArazzoValue.IntegerValue -> gen.writeNumber(value.value)
            is ArazzoValue.DoubleValue -> gen.writeNumber(value.value)
            is ArazzoValue.StringValue -> gen.writeString(value.value)
            ArazzoValue.NullValue -> gen.writeNull()
        }
    }

    override fun serializeWithType(value: ArazzoValue, gen: JsonGenerator, provider: SerializerProvider, typeSer: TypeSerializer) {
        serialize(value, gen, provider)
    }
}
