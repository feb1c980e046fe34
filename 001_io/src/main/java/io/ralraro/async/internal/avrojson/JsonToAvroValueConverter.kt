/*
 * Builds Avro generic values from a Jackson JsonNode tree according to a Schema, the reverse of
 * AvroValueToJsonConverter. AvroTypeDispatcher chooses the visit method, and each visit method
 * forwards to an as* converter. The map, array, record and union converters dispatch again for
 * every child with its child schema. A Kotlin null stands for an absent node while JSON null
 * arrives as a NullNode, and the converters treat the two differently. Mismatches throw, which
 * asUnion uses to reject branches.
 */
package io.ralraro.async.internal.avrojson

import com.fasterxml.jackson.databind.JsonNode
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData

internal class JsonToAvroValueConverter: AvroValueVisitor<JsonNode?, Any?> {

    fun asString(value: JsonNode?): String? {
        // A Kotlin null, such as a missing record property, passes through as null, as in the
        // other scalar converters. A JSON null is a NullNode, so it is rejected below like any
        // non-text node.
        if (value == null) return null

        if (!value.isTextual) throw IllegalArgumentException("Cannot convert value: $value to an Avro String")
        return value.asText()
    }

    fun asInteger(value: JsonNode?): Int? {
        if (value == null) return null

        // The node must be integral and fit in 32 bits. 3.0 is refused as non-integral, and
        // 2147483648 fails canConvertToInt, so a union of int and long passes it to the long
        // branch.
        if (value.isIntegralNumber && value.canConvertToInt())
            return value.asInt()

        throw ArithmeticException("Cannot convert value: $value to an Avro Integer")
    }

    fun asLong(value: JsonNode?): Long? {
        if (value == null) return null

        if (!value.isIntegralNumber) throw IllegalArgumentException("Cannot convert value: $value to an Avro Long")
        return value.asLong()
    }

    fun asDouble(value: JsonNode?): Double? {
        if (value == null) return null
        // Integral nodes are accepted too, so 5 becomes 5.0. For a float schema the dispatcher
        // then narrows the Double to a Float.
        if (!value.isNumber) throw IllegalArgumentException("Cannot convert value: $value to an Avro Double")
        return value.asDouble()
    }

    fun asBoolean(value: JsonNode?): Boolean? {
        if (value == null) return null
        if (!value.isBoolean) throw IllegalArgumentException("Cannot convert value: $value to an Avro Boolean")
        return value.asBoolean()
    }

    fun asNull(value: JsonNode?): Any? {
        if (value == null || value.isNull) return null
        throw IllegalArgumentException("Cannot convert value: $value to an Avro Null")
    }

    fun asMap(value: JsonNode?, schema: Schema): Map<String, Any?> {
        // An absent node gives an empty map, whereas asList returns null for an absent array.
        if (value == null) return emptyMap()
        if (!value.isObject) {
            throw IllegalArgumentException("Expected a map-like object for Avro map, but got: $value")
        }

        val valueType = schema.valueType
        return value.fieldNames().asSequence().associateWith { fieldName ->
            val fieldNode = value.get(fieldName)
            AvroTypeDispatcher.dispatch(valueType, this, fieldNode)
        }
    }

    fun asEnum(value: JsonNode?, schema: Schema): GenericData.EnumSymbol {
        // Only a text node naming one of the schema's symbols passes, so an absent node, JSON null
        // and numbers all end in the exception.
        val symbol = value?.takeIf { it.isTextual }?.asText()
        if (symbol == null || !schema.enumSymbols.contains(symbol)) {
            throw IllegalArgumentException("Invalid enum value: ${value?.asText()} for schema: $schema")
        }

        return GenericData.EnumSymbol(schema, symbol)
    }

    fun asList(value: JsonNode?, schema: Schema): List<Any?>? {
        if (value == null) return null
        if (!value.isArray) {
            throw IllegalArgumentException("Expected an array for Avro array, but got: $value")
        }
        return value.map { json ->
            AvroTypeDispatcher.dispatch(schema.elementType, this, json)
        }
    }

    fun asRecord(value: JsonNode?, schema: Schema): Any? {
        if (value == null || !value.isObject)
            throw IllegalArgumentException("Record value should be an object but found '$value' instead.")

        val record = GenericData.Record(schema)
        val fields = schema.fields
        // Only schema fields are read, so extra JSON properties are ignored. A missing property
        // reaches the dispatcher as null without schema defaults being consulted. Most scalar
        // converters return null for it, while the enum and record converters throw.
        for (field in fields) {
            val fieldName = field.name()
            val fieldNode = value[fieldName]
            val avroValue = AvroTypeDispatcher.dispatch(field.schema(), this, fieldNode)
            record.put(fieldName, avroValue)
        }

        return record
    }

    fun asUnion(value: JsonNode?, schema: Schema): Any? {
        // When a null branch exists, both an absent node and JSON null become null.
        if (value == null || value.isNull) {
            if (schema.types.any { it.type == Schema.Type.NULL }) return null
        }

        // first branch type that converts the node without error
        val matchingType = schema.types.firstOrNull {
            // Branches are tried in schema order and the winner is converted again below. With
            // double listed before int, 5 becomes 5.0. An absent node with no null branch still
            // matches the first branch whose converter returns null for it, such as string.
            runCatching { AvroTypeDispatcher.dispatch(it, this, value) }.isSuccess
        }

        if (matchingType == null)
            throw IllegalArgumentException("No matching type in union for node: $value and schema: $schema")

        return AvroTypeDispatcher.dispatch(matchingType, this, value)
    }

    override fun visitString(value: JsonNode?): String? = asString(value)

    override fun visitInt(value: JsonNode?): Int? = asInteger(value)

    override fun visitLong(value: JsonNode?): Long? = asLong(value)

    override fun visitDouble(value: JsonNode?): Double? = asDouble(value)

    override fun visitBoolean(value: JsonNode?): Boolean? = asBoolean(value)

    override fun visitNull(value: JsonNode?): Any? = asNull(value)

    override fun visitMap(value: JsonNode?, schema: Schema): Map<String, Any?> = asMap(value, schema)

    override fun visitEnum(value: JsonNode?, schema: Schema): GenericData.EnumSymbol = asEnum(value, schema)

    override fun visitArray(value: JsonNode?, schema: Schema): List<Any?>? = asList(value, schema)

    override fun visitRecord(value: JsonNode?, schema: Schema): Any? = asRecord(value, schema)

    override fun visitUnion(value: JsonNode?, schema: Schema): Any? = asUnion(value, schema)
}
