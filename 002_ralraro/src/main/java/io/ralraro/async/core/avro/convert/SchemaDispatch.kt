/*
 * Maps a schema's type to the matching visit method of any AvroValueVisitor, passing the schema
 * along for types whose children need it. Both converters route every value and every nested value
 * through this function.
 */
package io.ralraro.async.core.avro.convert

import org.apache.avro.Schema

fun <T, R> dispatch(schema: Schema, visitor: AvroValueVisitor<T, R>, value: T): R = when (schema.type) {
	Schema.Type.STRING -> visitor.visitString(value)
	Schema.Type.INT -> visitor.visitInt(value)
	Schema.Type.LONG -> visitor.visitLong(value)
	Schema.Type.DOUBLE -> visitor.visitDouble(value)
	Schema.Type.BOOLEAN -> visitor.visitBoolean(value)
	Schema.Type.NULL -> visitor.visitNull()
	Schema.Type.RECORD -> visitor.visitRecord(value, schema)
	Schema.Type.ENUM -> visitor.visitEnum(value, schema)
	Schema.Type.ARRAY -> visitor.visitArray(value, schema)
	Schema.Type.MAP -> visitor.visitMap(value, schema)
	Schema.Type.UNION -> visitor.visitUnion(value, schema)
	// FLOAT shares the double path, so both converters treat float and double alike.
	Schema.Type.FLOAT -> visitor.visitDouble(value)
	Schema.Type.BYTES -> TODO()
	Schema.Type.FIXED -> TODO()
	else -> throw IllegalArgumentException("Invalid schema type: ${schema.type}")
}
