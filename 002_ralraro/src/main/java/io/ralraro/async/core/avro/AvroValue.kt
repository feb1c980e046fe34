/*
 * Wraps an Avro GenericRecord so it can be passed wherever the core Value interface is expected.
 * Of the Value members, only the string literal has behaviour here: it is the record's own
 * toString rendering.
 */
package io.ralraro.async.core.avro

import io.ralraro.core.ExampleDeclarations
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.TypeDeclaration
import io.ralraro.core.value.Value
import org.apache.avro.generic.GenericRecord

/**
 * The record is kept as given and exposed publicly, so callers can read the underlying Avro fields
 * directly as well as through the Value interface.
 */
class AvroValue(
    val record: GenericRecord
) : Value {
    override fun typeDeclarationWithKey(
        key: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        TODO("Not yet implemented")
    }

    override fun typeDeclarationWithoutKey(
        exampleKey: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> {
        TODO("Not yet implemented")
    }

    override val httpContentType: String
        get() = TODO("Not yet implemented")

    override fun displayableType(): String {
        TODO("Not yet implemented")
    }

    override fun displayableValue(): String {
        TODO("Not yet implemented")
    }

    override fun exactMatchElseType(): Pattern {
        TODO("Not yet implemented")
    }

    override fun listOf(valueList: List<Value>): Value {
        TODO("Not yet implemented")
    }

    override fun specificity(): Int {
        TODO("Not yet implemented")
    }

    override fun toStringLiteral(): String {
        // Delegates entirely to GenericRecord.toString, so the literal's format is whatever Avro
        // produces for the record and its nested fields.
        return record.toString()
    }

    override fun type(): Pattern {
        TODO("Not yet implemented")
    }
}
