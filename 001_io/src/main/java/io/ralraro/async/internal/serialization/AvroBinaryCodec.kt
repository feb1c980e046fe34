/*
 * Converts JSON text to Avro binary and back for one record schema: serialize parses JSON into a
 * GenericRecord through the JsonRecordConverter and writes it with a binary encoder, while
 * deserialize reads the bytes into a record and renders it as JSON. The mode argument is accepted
 * but not consulted.
 */
package io.ralraro.async.internal.serialization

import io.ralraro.async.ExecutionMode
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory
import org.apache.avro.io.EncoderFactory
import java.io.ByteArrayOutputStream

class AvroBinaryCodec(
  override val schema: Schema,
  private val jsonConverter: JsonRecordConverter = JsonRecordConverter(schema),
) : MessageCodec {
  fun deserializeRecord(value: String): GenericRecord = jsonConverter.fromJson(value)

  override fun serialize(value: String, mode: ExecutionMode): ByteArray {
    val record = deserializeRecord(value)

    return ByteArrayOutputStream().use { stream ->
      val encoder = EncoderFactory.get().binaryEncoder(stream, null)
      GenericDatumWriter<GenericRecord>(schema).write(record, encoder)
      // The binary encoder buffers internally, so without this flush the stream could hold only
      // part of the record when its bytes are taken.
      encoder.flush()
      stream.toByteArray()
    }
  }

  override fun deserialize(bytes: ByteArray, mode: ExecutionMode): String {
    val decoder = DecoderFactory.get().binaryDecoder(bytes, null)
    val record = GenericDatumReader<GenericRecord>(schema).read(null, decoder)
    return jsonConverter.toJson(record)
  }
}
