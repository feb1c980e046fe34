/*
 * Maps between JSON text and a flat GenericRecord by walking the schema's top-level fields and
 * converting each value through AvroTypeDispatcher, with one visitor for each direction. Field
 * names serve as the JSON object keys both ways.
 */
package io.ralraro.async.internal.serialization

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.internal.avrojson.AvroTypeDispatcher
import io.ralraro.async.internal.avrojson.AvroValueToJsonConverter
import io.ralraro.async.internal.avrojson.JsonToAvroValueConverter
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericRecord

class JsonRecordConverter(
  private val schema: Schema,
  private val objectMapper: ObjectMapper = ObjectMapper(),
) {
  private val fromJsonConverter = JsonToAvroValueConverter()
  private val toJsonConverter = AvroValueToJsonConverter()

  fun fromJson(json: String): GenericRecord {
    val node = objectMapper.readTree(json)
    val record = GenericData.Record(schema)

    schema.fields.forEach { field ->
      val fieldValue = node[field.name()]
      val convertedValue = AvroTypeDispatcher.dispatch(
        schema = field.schema(),
        visitor = fromJsonConverter,
        value = fieldValue
      )
      record.put(field.name(), convertedValue)
    }

    return record
  }

  fun toJson(record: GenericRecord): String {
    val node = objectMapper.createObjectNode()

    // Output follows the record's own schema, not the converter's, and the keys come out in that
    // schema's field order.
    record.schema.fields.forEach { field ->
      node.set<JsonNode>(
        field.name(), AvroTypeDispatcher.dispatch(
          schema = field.schema(),
          visitor = toJsonConverter,
          value = record.get(field.name())
        )
      )
    }

    return objectMapper.writeValueAsString(node)
  }
}
