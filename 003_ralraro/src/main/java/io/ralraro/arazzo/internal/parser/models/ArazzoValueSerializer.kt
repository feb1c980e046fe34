package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.AnythingArrayValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.AnythingMapValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.BoolValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.DoubleValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.Expression
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.IntegerValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.NullValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue.StringValue

/**
 * Custom serializer for [ArazzoValue], capable of re-serializing nested values as JSON objects/arrays.
 *
 * For example: [AnythingMapValue] with nested [StringValue] for "message" and
 * a nested [AnythingMapValue] for "details" will serialize into a JSON object
 * with a string field "message" and a nested object field "details".
 */
class ArazzoValueSerializer : StdSerializer<ArazzoValue>(ArazzoValue::class.java) {
    /**
     * Serializes an [ArazzoValue] into JSON. This method handles nested structures by traversing the [ArazzoValue] tree
     * and converting it back to its canonical JSON representation.  The various representative [ArazzoValue] types are
     * mapped back to their respective JSON structures:
     * - [ArazzoValue.AnythingArrayValue] to a JSON array.
     * - [ArazzoValue.AnythingMapValue] to a JSON object.
     * - [ArazzoValue.StringValue] to a JSON string.
     * - [ArazzoValue.Expression] to a JSON string.
     * - [ArazzoValue.IntegerValue] and [ArazzoValue.DoubleValue] to JSON numbers.
     * - [ArazzoValue.BoolValue] to JSON booleans.
     * - [ArazzoValue.NullValue] to a JSON null.
     */
    override fun serialize(value: ArazzoValue, gen: JsonGenerator, provider: SerializerProvider) {
        // A string that held JSON was expanded when deserialized, so it comes back here as a
        // nested object or array, not as the original string. For example, "{\"a\":1}" is written
        // as {"a":1}. Expressions are written back as plain strings.
        when (value) {
            is AnythingArrayValue -> {
                gen.writeStartArray()
                // Each nested call writes into the same generator, so every element appears inline
                // inside this array.
                value.value.forEach { serialize(it, gen, provider) }
                gen.writeEndArray()
            }
            is AnythingMapValue -> {
                gen.writeStartObject()
                // Fields are written in the map's iteration order. Each field name must come
                // before its value.
                value.value.forEach {
                    gen.writeFieldName(it.key)
                    serialize(it.value, gen, provider)
                }
                gen.writeEndObject()
            }
            is BoolValue -> gen.writeBoolean(value.value)
            is IntegerValue -> gen.writeNumber(value.value.toLong())
            is DoubleValue -> gen.writeNumber(value.value)
            is StringValue -> gen.writeString(value.value)
            is Expression -> gen.writeString(value.value.toJson())
            is NullValue -> gen.writeNull()
        }
    }

}
