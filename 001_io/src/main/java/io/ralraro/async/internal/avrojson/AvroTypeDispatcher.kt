package io.ralraro.async.internal.avrojson

import org.apache.avro.Schema

object AvroTypeDispatcher {
    /**
     * Routes the value to the visitor callback for schema.type. FLOAT reuses visitDouble, so
     * converters must accept float inputs there, and a Double it returns becomes a Float.
     */
    fun <T, R> dispatch(schema: Schema, visitor: AvroValueVisitor<T, R>, value: T): R {
        return when (schema.type) {
            Schema.Type.STRING -> visitor.visitString(value)
            Schema.Type.INT -> visitor.visitInt(value)
            Schema.Type.LONG -> visitor.visitLong(value)
            Schema.Type.DOUBLE -> visitor.visitDouble(value)
            Schema.Type.BOOLEAN -> visitor.visitBoolean(value)
            Schema.Type.NULL -> visitor.visitNull(value)
            Schema.Type.RECORD -> visitor.visitRecord(value, schema)
            Schema.Type.ENUM -> visitor.visitEnum(value, schema)
            Schema.Type.ARRAY -> visitor.visitArray(value, schema)
            Schema.Type.UNION -> visitor.visitUnion(value, schema)
            // floats share the double conversion; a Double result is narrowed to the Float that
            // Avro expects for a float, so unions and writers accept it
            Schema.Type.FLOAT -> @Suppress("UNCHECKED_CAST") visitor.visitDouble(value).let { if (it is Double) it.toFloat() as R else it }
            // NotImplementedError is an Error, but union matching uses runCatching, which catches
            // Throwable, so such branches are simply skipped.
            Schema.Type.BYTES -> throw NotImplementedError()
            Schema.Type.FIXED -> throw NotImplementedError()
            Schema.Type.MAP -> visitor.visitMap(value, schema)
            else -> throw IllegalArgumentException("Invalid schema type: ${schema.type}")
        }
    }
}
