/*
 * Converts Avro values into Jackson JSON trees by walking each value alongside its schema. The
 * shared dispatch function picks a visit method from the schema type, and each visit method
 * forwards to a private builder. The builders for records, arrays, maps and unions call dispatch
 * again on their child schemas, so nested data is handled by recursion.
 */
package io.ralraro.async.core.avro.convert

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import org.apache.avro.Schema
import org.apache.avro.generic.GenericRecord

class AvroToJsonConverter: AvroValueVisitor<Any?, JsonNode> {
	private val mapper = ObjectMapper()

	/**
	 * Any value, including Avro's Utf8 or null, is rendered through string interpolation, so null
	 * becomes the text "null".
	 */
	private fun stringNode(value: Any?): JsonNode =
		mapper.valueToTree("$value")

	private fun intNode(value: Any?): JsonNode =
		mapper.valueToTree(value as? Int)

	private fun longNode(value: Any?): JsonNode =
		mapper.valueToTree(value as? Long)

	/**
	 * A Float is accepted as well because dispatch routes FLOAT schemas here; any other type
	 * yields a null argument.
	 */
	private fun doubleNode(value: Any?): JsonNode =
		mapper.valueToTree((value as? Double) ?: (value as? Float))

	private fun booleanNode(value: Any?): JsonNode =
		mapper.valueToTree(value as? Boolean)

	private fun nullNode(): JsonNode =
		NullNode.instance

	/**
	 * Keys are turned into strings by interpolation, and each value is converted with the map's
	 * value schema; a value that is not a Map yields an empty object.
	 */
	private fun mapNode(value: Any?, schema: Schema): JsonNode {
		val node = mapper.createObjectNode()
		if (value is Map<*, *>) {
			val valueType = schema.valueType
			value.forEach { (key, v) ->
				node.set<JsonNode>("$key", dispatch(valueType, this, v))
			}
		}
		return node
	}

	/**
	 * Guards the union trial: stringNode and the numeric builders accept any input, so without
	 * this check a string branch listed before int would claim an Int. Complex branches pass here
	 * and are judged by whether their conversion throws.
	 */
	private fun branchAccepts(branch: Schema, value: Any?): Boolean = when (branch.type) {
		Schema.Type.STRING -> value is CharSequence
		Schema.Type.INT -> value is Int
		Schema.Type.LONG -> value is Long
		Schema.Type.FLOAT, Schema.Type.DOUBLE -> value is Float || value is Double
		Schema.Type.BOOLEAN -> value is Boolean
		Schema.Type.NULL -> value == null
		else -> true
	}

	private fun unionNode(value: Any?, schema: Schema): JsonNode {
		if (value == null && schema.types.any { it.type == Schema.Type.NULL }) return nullNode()
		// The first union branch whose type fits the value and that converts it without error wins
		val match = schema.types.firstOrNull { branchAccepts(it, value) && runCatching { dispatch(it, this, value) }.isSuccess }
			?: throw IllegalArgumentException("No matching type in union for node: $value and schema: $schema")
		// The winning branch is converted twice, once in the trial and once here. For example,
		// union [null, string, int] with the value 5 skips null and string and returns an int
		// node.
		return dispatch(match, this, value)
	}

	private fun recordNode(value: Any?, schema: Schema): JsonNode {
		// Throwing here lets a union skip a record branch for non-record values.
		if (value !is GenericRecord) throw Exception("Record value should be a generic record but found '$value' instead.")
		val node = ObjectMapper().createObjectNode()
		for (field in schema.fields) {
			val fieldName = field.name()
			val fieldNode = value[fieldName]
			node.set<JsonNode>(fieldName, dispatch(field.schema(), this, fieldNode))
		}
		return node
	}

	private fun arrayNode(value: Any?, schema: Schema): JsonNode {
		val elementType = schema.elementType
		if (value !is List<*>) {
			throw IllegalArgumentException("Expected a list for Avro array, but got: ${value?.javaClass}")
		}
		return mapper.createArrayNode().apply {
			value.forEach { this.add(dispatch(elementType, this@AvroToJsonConverter, it)) }
		}
	}

	private fun enumNode(value: Any?, schema: Schema): JsonNode {
		return mapper.valueToTree(value?.toString())
	}

	override fun visitString(value: Any?): JsonNode {
		return this.stringNode(value)
	}

	override fun visitInt(value: Any?): JsonNode {
		return this.intNode(value)
	}

	override fun visitLong(value: Any?): JsonNode {
		return this.longNode(value)
	}

	override fun visitDouble(value: Any?): JsonNode {
		return this.doubleNode(value)
	}

	override fun visitBoolean(value: Any?): JsonNode {
		return this.booleanNode(value)
	}

	override fun visitNull(): JsonNode {
		return this.nullNode()
	}

	override fun visitEnum(value: Any?, schema: Schema): JsonNode {
		return this.enumNode(value, schema)
	}

	override fun visitArray(value: Any?, schema: Schema): JsonNode {
		return this.arrayNode(value, schema)
	}

	override fun visitRecord(value: Any?, schema: Schema): JsonNode {
		return this.recordNode(value, schema)
	}

	override fun visitUnion(value: Any?, schema: Schema): JsonNode {
		return this.unionNode(value, schema)
	}

	override fun visitMap(value: Any?, schema: Schema): JsonNode {
		return this.mapNode(value, schema)
	}
}
