/*
 * Lets a JSON-like template engine read and build ralraro Value trees. It maps each Value subtype
 * to a JsonLikeType, exposes object entries and array items as lazy sequences, and rebuilds
 * objects and arrays from them. resolve tries a strict JSON parser and then a lenient one, while
 * toText prints values as JSON text through one shared Jackson mapper.
 */
package io.ralraro.openapi.json

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.pattern.parsedJsonValue
import io.ralraro.core.utilities.jsonStringToValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.json.template.JsonLikeAccessor
import io.ralraro.enterprise.json.template.JsonLikeAdapter
import io.ralraro.enterprise.json.template.JsonLikeElement
import io.ralraro.enterprise.json.template.JsonLikeProperty
import io.ralraro.enterprise.json.template.JsonLikeType
import io.ralraro.enterprise.json.template.ParseResult

class JsonValueAdapter : JsonLikeAdapter<Value>, JsonLikeAccessor<Value> {

    override fun kindOf(value: Value): JsonLikeType {
        return when (value) {
            is NullValue -> JsonLikeType.NULL
            is StringValue -> JsonLikeType.STRING
            is NumberValue -> JsonLikeType.NUMBER
            is BooleanValue -> JsonLikeType.BOOLEAN
            is JSONArrayValue -> JsonLikeType.ARRAY
            is JSONObjectValue -> JsonLikeType.OBJECT
            else -> JsonLikeType.UNKNOWN
        }
    }

    /**
     * Returns null for every non-string value, including numbers and booleans, instead of
     * converting them.
     */
    override fun asString(value: Value): String? = (value as? StringValue)?.nativeValue

    override fun propertiesOf(value: Value): Sequence<JsonLikeProperty<Value>> {
        // A non-object yields an empty sequence rather than an error, and entries are mapped only
        // as the sequence is consumed.
        if (value !is JSONObjectValue) return emptySequence()
        return value.jsonObject.entries.asSequence().map(::toEntryPair)
    }

    override fun elementsOf(value: Value): Sequence<JsonLikeElement<Value>> {
        if (value !is JSONArrayValue) return emptySequence()
        return value.list.asSequence().mapIndexed(::toIndexedPair)
    }

    /**
     * Wraps the text as-is without parsing, so "42" becomes a StringValue, not a NumberValue.
     */
    override fun parseString(value: String): Value = StringValue(value)

    override fun fromProperties(properties: List<JsonLikeProperty<Value>>): Value {
        // associate keeps the last value for a repeated key, so properties a=1 then a=2 give {a:
        // 2}.
        val objectData = properties.associate { property -> property.key to property.value }
        return JSONObjectValue(objectData)
    }

    override fun fromElements(elements: List<Value>): Value = JSONArrayValue(elements)

    /**
     * Catches Throwable, not only Exception, so any failure of the strict parser falls through to
     * the lenient one.
     */
    override fun resolve(raw: String): ParseResult<Value> = try {
        val parsed = jsonStringToValue(raw)
        ParseResult.Success(parsed, kindOf(parsed))
    } catch (error: Throwable) {
        // Fall back to the lenient parser; a failure reports the strict parser's message
        runCatching {
            parsedJsonValue(raw)
        }.map { parsed ->
            ParseResult.Success(parsed, kindOf(parsed))
        }.getOrElse {
            ParseResult.Failure(error.message ?: "Could not parse template value")
        }
    }

    override fun toText(value: Value): String {
        // Strings go through Jackson so quotes and escapes are added, e.g. a"b prints as "a\"b",
        // while other non-null values use their unformatted text.
        return when (value) {
            is NullValue -> "null"
            is StringValue -> objectMapper.writeValueAsString(value.nativeValue)
            else -> value.toUnformattedString()
        }
    }

    private fun toEntryPair(entry: Map.Entry<String, Value>): JsonLikeProperty<Value> {
        return JsonLikeProperty(entry.value, entry.key)
    }

    private fun toIndexedPair(index: Int, value: Value): JsonLikeElement<Value> {
        return JsonLikeElement(value, index)
    }

    private companion object {
        val objectMapper: ObjectMapper = ObjectMapper().registerKotlinModule()
    }
}
