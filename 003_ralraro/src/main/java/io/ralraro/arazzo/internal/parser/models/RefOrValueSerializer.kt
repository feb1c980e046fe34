/*
 * Writes a RefOrValue as the bare reference or the bare value with no wrapper, matching the shape
 * the deserializer reads.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.ser.std.StdSerializer

class RefOrValueSerializer: StdSerializer<RefOrValue<*>>(RefOrValue::class.java) {
    override fun serialize(
        value: RefOrValue<*>,
        gen: JsonGenerator,
        serializers: SerializerProvider
    ) {
        val mapper = gen.codec as ObjectMapper
        when {
            // The reference takes precedence when both are set; with neither set, JSON null is
            // written.
            value.reference != null -> mapper.writeValue(gen, value.reference)
            value.value != null -> mapper.writeValue(gen, value.value)
            else -> gen.writeNull()
        }
    }
}
