package io.ralraro.async.internal.pattern.jsonschema

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.internal.wire.ConfluentWireFormat
import io.ralraro.async.internal.messages.MessageBody
import io.ralraro.async.internal.messages.ValueParser
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.Resolver
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.Value
import kotlin.text.Charsets

/**
 * Pattern for a payload described by a JSON Schema. Matching and generation are delegated to [delegate];
 * this class only adds the wire handling: binary values are read after stripping the Confluent wire format
 * header, and other values are published wrapped in a Schema Registry JSON Schema envelope.
 */
class JsonSchemaPattern(
    val delegate: Pattern,
    private val schemaJson: String,
): Pattern by delegate {
    /**
     * This returns the delegate itself, not the delegate's own pattern as plain delegation would.
     */
    override val pattern: Pattern
        get() = delegate

    /** Parses a binary wire [value] with [delegate]; other values are returned unchanged. */
    fun parseBinary(value: Value, resolver: Resolver): Value {
        // A binary value shorter than 5 bytes, or without a zero first byte, fails with
        // IllegalArgumentException before it is decoded as UTF-8.
        return when (value) {
            is BinaryValue -> parse(ConfluentWireFormat.stripHeader(value.byteArray).toString(Charsets.UTF_8), resolver)
            else -> value
        }
    }

    /** Parses a binary wire [value] into a value without validating it; other values are returned unchanged. */
    fun toJsonValue(value: Value): Value =
        when (value) {
            is BinaryValue -> ValueParser.parse(ConfluentWireFormat.stripHeader(value.byteArray).toString(Charsets.UTF_8))
            else -> value
        }

    fun toWirePayload(value: Value): MessageBody {
        // Binary values are sent as their raw bytes with no envelope. Only non-binary values are
        // wrapped.
        return when (value) {
            is BinaryValue -> MessageBody.BinaryBody(value.byteArray)
            else -> MessageBody.NativeBody(wrapInEnvelope(value.toStringLiteral()))
        }
    }

    /**
     * Wraps a JSON payload in the Confluent Schema Registry JSON Schema envelope using `JsonSchemaUtils.envelope`
     * from `kafka-json-schema-serializer`, loaded reflectively; fails if that library is not on the classpath.
     */
    private fun wrapInEnvelope(payload: String): Any {
        // Only ClassNotFoundException is translated. A missing constructor or method surfaces as
        // its reflective exception, and a null envelope fails at the trailing !!.
        return try {
            val schemaClass = Class.forName(JSON_SCHEMA_CLASS)
            val ctor = schemaClass.getConstructor(String::class.java)
            // A new schema is built from schemaJson on every call.
            val schema = ctor.newInstance(schemaJson)
            val envelope = Class.forName(JSON_SCHEMA_UTILS_CLASS).getMethod("envelope", schemaClass, JsonNode::class.java)
            // The null receiver works because envelope is static. A payload literal that is not
            // valid JSON fails in readTree.
            envelope.invoke(null, schema, objectMapper.readTree(payload))
        } catch (e: ClassNotFoundException) {
            throw IllegalStateException(
                "Confluent Schema Registry requires the '$SERIALIZER_DEPENDENCY' dependency to publish this payload.",
                e
            )
        }!!
    }

    companion object {
        private const val JSON_SCHEMA_CLASS = "io.confluent.kafka.schemaregistry.json.JsonSchema"
        private const val JSON_SCHEMA_UTILS_CLASS = "io.confluent.kafka.schemaregistry.json.JsonSchemaUtils"
        private const val SERIALIZER_DEPENDENCY = "io.confluent:kafka-json-schema-serializer"
        private val objectMapper = ObjectMapper()
    }
}
