/*
 * Turns in-memory Avro values (records, maps, lists, character sequences, boxed numbers and
 * booleans) into a Jackson JsonNode tree shaped by a Schema. AvroTypeDispatcher picks a visit
 * method from the schema type, and each visit method forwards to its converter. The map, array,
 * record and union converters call the dispatcher again for every child with the child's schema,
 * so recursion follows the schema's nesting. Every mismatch between value and schema throws, and
 * union conversion relies on that to reject branches.
 */
package io.ralraro.async.internal.avrojson

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import org.apache.avro.Schema
import org.apache.avro.generic.GenericRecord

internal class AvroValueToJsonConverter: AvroValueVisitor<Any?, JsonNode> {
    private val mapper = ObjectMapper()

    fun fromString(value: Any?): JsonNode = when (value) {
        is CharSequence -> mapper.valueToTree<JsonNode>(value.toString())
        else -> throw IllegalArgumentException("Expected a string-compatible value but got: ${value?.javaClass}")
    }

    /**
     * Only a boxed Int passes and a Long is refused even when small, so in a union of int and long
     * a Long value reaches the long branch.
     */
    fun fromInt(value: Any?): JsonNode = when (value) {
        is Int -> mapper.valueToTree<JsonNode>(value.toInt())
        else -> throw IllegalArgumentException("Expected an Int but got: ${value?.javaClass}")
    }

    fun fromLong(value: Any?): JsonNode = when (value) {
        is Long -> mapper.valueToTree<JsonNode>(value.toLong())
        else -> throw IllegalArgumentException("Expected a Long but got: ${value?.javaClass}")
    }

    /**
     * Any Number is accepted, so Avro floats land here too: 1.5f becomes 1.5 and 0.1f widens to
     * 0.10000000149011612. The dispatcher's Float narrowing never applies, because the result is a
     * JsonNode. In a union that lists double before int, an Int 3 becomes 3.0.
     */
    fun fromDouble(value: Any?): JsonNode = when (value) {
        is Number -> mapper.valueToTree<JsonNode>(value.toDouble())
        else -> throw IllegalArgumentException("Expected a numeric value but got: ${value?.javaClass}")
    }

    fun fromBoolean(value: Any?): JsonNode = when (value) {
        is Boolean -> mapper.valueToTree<JsonNode>(value)
        else -> throw IllegalArgumentException("Expected a Boolean but got: ${value?.javaClass}")
    }

    fun fromNull(value: Any?): JsonNode = when (value) {
        null -> NullNode.instance
        else -> throw IllegalArgumentException("Expected null but got ${value.javaClass}")
    }

    fun mapToJson(value: Any?, schema: Schema): JsonNode {
        if (value !is Map<*, *>) {
            throw IllegalArgumentException("Expected a map for Avro map, but got: ${value?.javaClass}")
        }

        val node = mapper.createObjectNode()
        val valueType = schema.valueType

        // Keys are written with toString, so character-sequence keys become plain text, and two
        // keys with the same text keep only the later value.
        for ((key, v) in value) {
            node.set<JsonNode>(key.toString(), AvroTypeDispatcher.dispatch(valueType, this, v))
        }

        return node
    }

    fun unionToJson(value: Any?, schema: Schema): JsonNode {
        // Null short-cuts to JSON null only when a branch has type null. Otherwise every converter
        // below except fromNull rejects null, so the error is thrown.
        if (value == null) {
            if (schema.types.any { it.type == Schema.Type.NULL }) {
                return NullNode.instance
            }
        }

        // first branch type that converts the value without error
        val matching = schema.types.firstOrNull {
            // Branches are tried in schema order and the winner is converted a second time below,
            // so a value that fits several branches takes the first. runCatching also swallows the
            // NotImplementedError from bytes and fixed branches, so those branches are skipped.
            runCatching { AvroTypeDispatcher.dispatch(it, this, value) }.isSuccess
        }

        if (matching == null) {
            throw IllegalArgumentException("No matching type in union for node: $value and schema: $schema")
        }

        return AvroTypeDispatcher.dispatch(matching, this, value)
    }

    fun recordToJson(value: Any?, schema: Schema): JsonNode {
        if (value !is GenericRecord) {
            throw Exception("Record value should be a generic record but found '$value' instead.")
        }

        val fields = schema.fields
        val node = ObjectMapper().createObjectNode()

        // Output keys follow the schema's field order, and each value is read by field name and
        // converted with that field's own schema.
        for (field in fields) {
            val fieldName = field.name()
            val fieldValue = value[fieldName]
            node.set<JsonNode>(fieldName, AvroTypeDispatcher.dispatch(field.schema(), this, fieldValue))
        }

        return node
    }

    fun arrayToJson(value: Any?, schema: Schema): JsonNode {
        val elementType = schema.elementType
        if (value !is List<*>) {
            throw IllegalArgumentException("Expected a list for Avro array, but got: ${value?.javaClass}")
        }
        val node = mapper.createArrayNode()

        for (item in value) {
            node.add(AvroTypeDispatcher.dispatch(elementType, this, item))
        }

        return node
    }

    fun enumToJson(value: Any?, schema: Schema): JsonNode {
        // Checks the value's text form against the schema symbols, so an enum symbol and a
        // matching string both pass and are written as a JSON string.
        if (value == null || !schema.enumSymbols.contains(value.toString())) {
            throw IllegalArgumentException("Invalid enum value: $value for schema: $schema")
        }

        return mapper.valueToTree<JsonNode>(value.toString())
    }

    override fun visitString(value: Any?): JsonNode = fromString(value)

    override fun visitInt(value: Any?): JsonNode = fromInt(value)

    override fun visitLong(value: Any?): JsonNode = fromLong(value)

    override fun visitDouble(value: Any?): JsonNode = fromDouble(value)

    override fun visitBoolean(value: Any?): JsonNode = fromBoolean(value)

    override fun visitNull(value: Any?): JsonNode = fromNull(value)

    override fun visitMap(value: Any?, schema: Schema): JsonNode = mapToJson(value, schema)

    override fun visitUnion(value: Any?, schema: Schema): JsonNode = unionToJson(value, schema)

    override fun visitRecord(value: Any?, schema: Schema): JsonNode = recordToJson(value, schema)

    override fun visitArray(value: Any?, schema: Schema): JsonNode = arrayToJson(value, schema)

    override fun visitEnum(value: Any?, schema: Schema): JsonNode = enumToJson(value, schema)

}
