/*
 * Declares one visit method per supported Avro type, generic in input T and result R; dispatch
 * selects the method, and complex types also receive their schema so they can recurse.
 */
package io.ralraro.async.core.avro.convert

import org.apache.avro.Schema

interface AvroValueVisitor<T, R> {

	fun visitString(value: T): R

	fun visitInt(value: T): R

	fun visitLong(value: T): R

	fun visitDouble(value: T): R

	fun visitBoolean(value: T): R

	fun visitNull(): R

	fun visitEnum(value: T, schema: Schema): R

	fun visitArray(value: T, schema: Schema): R

	fun visitRecord(value: T, schema: Schema): R

	fun visitUnion(value: T, schema: Schema): R

	fun visitMap(value: T, schema: Schema): R

}
