/*
 * Covers two Avro paths. The first runs a loopback HTTP server that answers as a schema registry
 * for one subject version, then checks that a message generated by AvroPattern carries the
 * registry's id in its header bytes. The second round-trips JSON through AvroBinaryCodec with a
 * nullable float union.
 */
package io.ralraro.async

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.schemas.asyncapi.multiformat.AvroFormatSchema
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import io.ralraro.async.constants.SchemaRegistryKind
import io.ralraro.async.internal.avro.AvroPattern
import io.ralraro.async.internal.client.config.SchemaRegistryProps
import io.ralraro.async.internal.serialization.AvroBinaryCodec
import io.ralraro.core.Resolver
import io.ralraro.core.value.BinaryValue
import org.apache.avro.SchemaParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/** Avro messages encoded from JSON, with schemas from a file or a schema registry. */
class AvroEncodingTest {
    @Test
    fun `a message generated from a registry schema carries the id the registry gave that schema`(@TempDir dir: File) {
        val schema = """{"type": "record", "name": "Order", "fields": [{"name": "id", "type": "int"}]}"""
        // A registry on loopback answering for version 1 of the subject: its schema and its metadata.
        val registry = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/subjects/orders-value/versions/1") { exchange ->
                val body = if (exchange.requestURI.path.endsWith("/schema")) schema
                else ObjectMapper().writeValueAsString(mapOf("subject" to "orders-value", "version" to 1, "id" to 7, "schema" to schema))
                exchange.sendResponseHeaders(200, body.toByteArray().size.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        try {
            val pattern = AvroPattern.create(
                AvroFormatSchema(Reference("<SCHEMA_REGISTRY_URL>/subjects/orders-value/versions/1/schema")),
                dir.resolve("orders.yaml"),
                ExecutionMode.MOCK,
                SchemaRegistryProps(SchemaRegistryKind.CONFLUENT, "http://127.0.0.1:${registry.address.port}")
            )
            val bytes = (pattern.generate(Resolver()) as BinaryValue).byteArray

            // Reads four bytes from offset 1 as an int in ByteBuffer's default big-endian order;
            // byte 0 comes before the id, so id 7 appears as bytes 00 00 00 07.
            assertEquals(7, ByteBuffer.wrap(bytes, 1, 4).int)
        } finally {
            registry.stop(0)
        }
    }

    @Test
    fun `an optional float field keeps its value through encoding and decoding`() {
        // The ["null","float"] union makes price optional; 1.5 is exact as a float, so comparing
        // it as a double after decoding is exact too.
        val schema = SchemaParser().parse("""{"type": "record", "name": "Item", "fields": [{"name": "price", "type": ["null", "float"]}]}""").mainSchema()
        val codec = AvroBinaryCodec(schema)

        val bytes = codec.serialize("""{"price": 1.5}""", ExecutionMode.TEST)

        // Decoding returns JSON text, which is parsed to read price back.
        assertEquals(1.5, ObjectMapper().readTree(codec.deserialize(bytes, ExecutionMode.TEST))["price"].asDouble())
    }
}
