/*
 * Defines the shared contract for message codecs and picks one by registry kind: CONFLUENT gets
 * the header-framed codec, and every other kind gets plain Avro binary. The default methods build
 * on serialize and unframe, so a codec that overrides unframe also changes how deserializeRecord
 * reads bytes.
 */
package io.ralraro.async.internal.serialization

import io.ralraro.async.ExecutionMode
import io.ralraro.async.constants.SchemaRegistryKind
import io.ralraro.async.internal.messages.MessageBody
import io.ralraro.async.internal.messages.MessageBody.BinaryBody
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.Decoder
import org.apache.avro.io.DecoderFactory

sealed interface MessageCodec {
  companion object CodecFactory {
    fun create(schema: Schema, schemaId: Int, kind: SchemaRegistryKind): MessageCodec = when (kind) {
      SchemaRegistryKind.CONFLUENT -> ConfluentWireCodec(schema = schema, schemaId = schemaId)
      else -> AvroBinaryCodec(schema = schema)
    }
  }

  val schema: Schema

  fun serialize(value: String, mode: ExecutionMode): ByteArray

  fun deserialize(bytes: ByteArray, mode: ExecutionMode): String

  /**
   * The default result is the encoded bytes; ConfluentWireCodec overrides this to return the
   * record itself.
   */
  fun toResult(value: String, mode: ExecutionMode): MessageBody = BinaryBody(serialize(value, mode))

  fun deserializeRecord(bytes: ByteArray, mode: ExecutionMode): GenericRecord =
    GenericDatumReader<GenericRecord>(schema).read(null, createDecoder(unframe(bytes))) as GenericRecord

  fun unframe(bytes: ByteArray): ByteArray = bytes

  fun createDecoder(bytes: ByteArray): Decoder = DecoderFactory.get().binaryDecoder(bytes, null)
}
