/*
 * Builds Avro generic data from a Jackson JSON tree under a given schema. dispatch maps each
 * schema type to a visit method, and each visit method delegates to a private reader. Records,
 * arrays, maps and unions recurse through dispatch on their child schemas. A missing JSON node
 * arrives as Kotlin null, and the scalar readers pass it through as null.
 */
package io.ralraro.async.core.avro.convert

import com.fasterxml.jackson.databind.JsonNode
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData

class JsonToAvroConverter: AvroValueVisitor<JsonNode?, Any?> {

	private fun readString(node: JsonNode?): String? {
		return node?.asText()
	}

	private fun readInt(node: JsonNode?): Int? {
		return node?.asInt()
	}

	private fun readLong(node: JsonNode?): Long? {
		return node?.asLong()
	}

	private fun readDouble(node: JsonNode?): Double? {
		return node?.asDouble()
	}

	private fun readBoolean(node: JsonNode?): Boolean? {
		return node?.asBoolean()
	}
	private fun readMap(node: JsonNode?, schema: Schema): Map<String, Any?> {
		if (node == null || !node.isObject) return emptyMap()
		// Values are converted with the map's value schema, and keys keep the JSON field order.
		val valueType = schema.valueType
		return node.fieldNames().asSequence().associateWith { fieldName ->
			val fieldNode = node[fieldName]
			dispatch<JsonNode?, Any?>(valueType, this, fieldNode)
		}
	}

	private fun readEnum(node: JsonNode?, schema: Schema): GenericData.EnumSymbol {
		val symbols = schema.enumSymbols
		val value = node?.asText()
		// A missing node or a symbol outside the schema throws, which lets a union move on to its
		// next branch.
		if (value != null && symbols.contains(value)) {
			return GenericData.EnumSymbol(schema, value)
		}
		throw IllegalArgumentException("Invalid enum value: $value for schema: $schema")
	}

	private fun readArray(node: JsonNode?, schema: Schema): List<Any?>? {
		// A null node yields null instead of a list; each element is converted with the array's
		// element schema.
		return node?.let {
			it.map { item ->
				val elementType = schema.elementType
				dispatch(elementType, this, item)
			}
		}
	}

	private fun readRecord(node: JsonNode?, schema: Schema): Any {
		val record = GenericData.Record(schema)
		schema.fields.forEach { field ->
			val fieldName = field.name()
			// Absent fields reach dispatch as null, so schema defaults are not applied.
			val fieldValue = node?.get(fieldName)
			record.put(fieldName, dispatch(field.schema(), this, fieldValue))
		}
		return record
	}

	private fun readUnion(node: JsonNode?, schema: Schema): Any? {
		// Only Kotlin null takes this shortcut; an explicit JSON null is a NullNode and goes
		// through the branch trial below.
		if (node == null) {
			if (schema.types.any { it.type == Schema.Type.NULL }) return null
		}
		// The first union branch that converts the node without error wins
		val match = schema.types.firstOrNull { runCatching { dispatch(it, this, node) }.isSuccess }
			?: throw IllegalArgumentException("No matching type in union for node: $node and schema: $schema")
		// Branches are tried in declared order and the winner is converted again here. When
		// several readers succeed, the order of the union branches decides the result.
		return dispatch(match, this, node)
	}

	override fun visitString(value: JsonNode?): String? {
		return readString(value)
	}

	override fun visitInt(value: JsonNode?): Int? {
		return readInt(value)
	}

	override fun visitLong(value: JsonNode?): Long? {
		return readLong(value)
	}

	override fun visitDouble(value: JsonNode?): Double? {
		return readDouble(value)
	}

	override fun visitBoolean(value: JsonNode?): Boolean? {
		return readBoolean(value)
	}

	override fun visitNull(): Any? {
		return null
	}

	override fun visitEnum(value: JsonNode?, schema: Schema): GenericData.EnumSymbol {
		return readEnum(value, schema)
	}

	override fun visitArray(value: JsonNode?, schema: Schema): List<Any?>? {
		return readArray(value, schema)
	}

	override fun visitRecord(value: JsonNode?, schema: Schema): Any {
		return readRecord(value, schema)
	}

	override fun visitUnion(value: JsonNode?, schema: Schema): Any? {
		return readUnion(value, schema)
	}

	override fun visitMap(node: JsonNode?, schema: Schema): Map<String, Any?> {
		return readMap(node, schema)
	}
}
