/*
 * One callback per Avro schema type, called by AvroTypeDispatcher. T is the input and R the
 * result, and container types also receive their schema.
 */
package io.ralraro.async.internal.avrojson

import org.apache.avro.Schema

interface AvroValueVisitor<T, R> {

    fun visitString(value: T): R

    fun visitInt(value: T): R

    fun visitLong(value: T): R

    fun visitDouble(value: T): R

    fun visitBoolean(value: T): R

    fun visitNull(value: T): R

    fun visitEnum(value: T, schema: Schema): R

    fun visitArray(value: T, schema: Schema): R

    fun visitRecord(value: T, schema: Schema): R

    fun visitUnion(value: T, schema: Schema): R

    fun visitMap(value: T, schema: Schema): R
}
