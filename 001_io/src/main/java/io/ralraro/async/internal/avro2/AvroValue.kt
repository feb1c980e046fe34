/*
 * Adapts an Avro GenericRecord to the Value interface, so a record can go wherever a value is
 * expected. Its string literal comes from the wrapped record's own toString, so the text follows
 * Avro's rendering of the record.
 */
package io.ralraro.async.internal.avro2

import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value
import org.apache.avro.generic.GenericRecord

class AvroValue(val record: GenericRecord) : Value {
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
        return record.toString()
    }

    override fun type(): Pattern {
        TODO("Not yet implemented")
    }
}
