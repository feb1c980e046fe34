/*
 * Lets a Value field pass through kotlinx.serialization by converting to and from JsonElement, so
 * any format that handles JsonElement handles Value.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Writes a value as the JSON it stands for (objects and arrays as JSON, scalars as JSON scalars) and reads it back. */
object ValueJsonSerializer : KSerializer<Value> {
    /**
     * Borrowing JsonElement's descriptor makes formats treat the field as free-form JSON.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Value) =
        encoder.encodeSerializableValue(JsonElement.serializer(), toJsonElement(value))

    /**
     * The decoded element is rendered back to text and parsed by parsedJsonValue, which picks the
     * Value kind.
     */
    override fun deserialize(decoder: Decoder): Value =
        parsedJsonValue(decoder.decodeSerializableValue(JsonElement.serializer()).toString())

    /**
     * Objects and arrays are reparsed from their string literal; any Value kind not listed falls
     * back to a JSON string of its literal.
     */
    private fun toJsonElement(value: Value): JsonElement = when (value) {
        is JSONObjectValue, is JSONArrayValue -> Json.parseToJsonElement(value.toStringLiteral())
        is NumberValue -> JsonPrimitive(value.number)
        is BooleanValue -> JsonPrimitive(value.booleanValue)
        is NullValue -> JsonNull
        else -> JsonPrimitive(value.toStringLiteral())
    }
}
