/*
 * Frames Avro binary output with a five-byte header of one zero byte plus the schema id, and for
 * decoding removes the header in unframe before handing the rest to AvroBinaryCodec. toResult
 * skips encoding and wraps the parsed GenericRecord in a NativeBody. Failures in either direction
 * are printed and then rethrown unchanged.
 */
package io.ralraro.async.internal.serialization

import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.wire.ConfluentWireFormat
import io.ralraro.async.internal.messages.MessageBody
import io.ralraro.async.internal.messages.MessageBody.NativeBody
import org.apache.avro.Schema
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class ConfluentWireCodec(
  override val schema: Schema,
  private val schemaId: Int,
  private val avroCodec: AvroBinaryCodec = AvroBinaryCodec(schema),
) : MessageCodec {
  override fun toResult(value: String, mode: ExecutionMode): MessageBody = NativeBody(avroCodec.deserializeRecord(value))

  override fun serialize(value: String, mode: ExecutionMode): ByteArray {
    return runCatching {
      val serialized = avroCodec.serialize(value, mode)

      // Header: a zero magic byte followed by the 4-byte schema id, then the Avro payload
      ByteArrayOutputStream().use { stream ->
        stream.write(0)
        // ByteBuffer writes big-endian, so schema id 1 becomes the bytes 00 00 00 01 after the
        // zero byte.
        stream.write(ByteBuffer.allocate(4).putInt(schemaId).array())
        stream.write(serialized)
        stream.toByteArray()
      }
    }.onFailure {
      it.printStackTrace()
    }.getOrThrow()
  }

  override fun deserialize(bytes: ByteArray, mode: ExecutionMode): String = runCatching {
    avroCodec.deserialize(unframe(bytes), mode)
  }.onFailure { it.printStackTrace() }.getOrThrow()

  override fun unframe(bytes: ByteArray): ByteArray = ConfluentWireFormat.stripHeader(bytes)
}
