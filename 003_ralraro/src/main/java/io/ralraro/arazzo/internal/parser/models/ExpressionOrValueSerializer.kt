/*
 * Writes an ExpressionOrValue back as a single JSON value. That is the expression's toJson text as
 * a string, or else the literal through Jackson's default serializer, or else null.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer

class ExpressionOrValueSerializer : StdSerializer<ExpressionOrValue>(ExpressionOrValue::class.java) {
    override fun serialize(value: ExpressionOrValue?, gen: JsonGenerator, serializers: SerializerProvider) {
        when {
            // The expression is checked first, matching toValue's precedence.
            value?.expression != null -> gen.writeString(value.expression.toJson())

            value?.value != null -> serializers.defaultSerializeValue(value.value, gen)

            else -> gen.writeNull()
        }
    }
}
