package io.ralraro.async

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.internal.serialization.AvroBinaryCodec
import org.apache.avro.SchemaParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Avro messages encoded from JSON, with schemas from a file or a schema registry. */
class AvroEncodingTest {
    @Test
    fun `an optional float field keeps its value through encoding and decoding`() {
        val schema = SchemaParser().parse("""{"type": "record", "name": "Item", "fields": [{"name": "price", "type": ["null", "float"]}]}""").mainSchema()
        val codec = AvroBinaryCodec(schema)

        val bytes = codec.serialize("""{"price": 1.5}""", ExecutionMode.TEST)

        assertEquals(1.5, ObjectMapper().readTree(codec.deserialize(bytes, ExecutionMode.TEST))["price"].asDouble())
    }
}
