// Stand-in for the missing shared library: io.ralraro.core.utilities JSON/YAML helpers (toValue,
// jsonStringToValue, jsonStringToValueMap, jsonStringToValueArray, yamlMapper, mapZip, capitalizeFirstChar)
// (written from its callers).
package io.ralraro.core.utilities

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

val yamlMapper: ObjectMapper = ObjectMapper(YAMLFactory()).registerKotlinModule()

private val jsonMapper: ObjectMapper = ObjectMapper()
    .registerKotlinModule()
    .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)

/** A plain Kotlin/Java value (maps, lists, strings, numbers, booleans, null) as a [Value]; a [Value] is kept as it is. */
fun toValue(any: Any?): Value = when (any) {
    null -> NullValue
    is Value -> any
    is Map<*, *> -> JSONObjectValue(any.entries.associate { (key, value) -> key.toString() to toValue(value) })
    is Iterable<*> -> JSONArrayValue(any.map { toValue(it) })
    is Array<*> -> JSONArrayValue(any.map { toValue(it) })
    is String -> StringValue(any)
    is Number -> NumberValue(any)
    is Boolean -> BooleanValue(any)
    is Char -> StringValue(any.toString())
    is Enum<*> -> StringValue(any.name)
    else -> StringValue(any.toString())
}

private fun parseJson(json: String): Any? = jsonMapper.readValue(json, Any::class.java)

fun jsonStringToValue(json: String): Value = toValue(parseJson(json))

fun jsonStringToValueMap(json: String): Map<String, Value> {
    val parsed = parseJson(json) as? Map<*, *>
        ?: throw IllegalArgumentException("Expected a JSON object but got: ${json.take(100)}")
    return parsed.entries.associate { (key, value) -> key.toString() to toValue(value) }
}

fun jsonStringToValueArray(json: String): List<Value> {
    val parsed = parseJson(json) as? List<*>
        ?: throw IllegalArgumentException("Expected a JSON array but got: ${json.take(100)}")
    return parsed.map { toValue(it) }
}

/** Pairs the entries of [expected] with the entries of [actual] under the same key; a trailing "?" on an expected key marks it optional. */
fun <A, B> mapZip(expected: Map<String, A>, actual: Map<String, B>): List<Triple<String, A, B>> =
    expected.mapNotNull { (key, expectedValue) ->
        val plainKey = key.removeSuffix("?")
        if (actual.containsKey(plainKey)) {
            @Suppress("UNCHECKED_CAST")
            Triple(plainKey, expectedValue, actual[plainKey] as B)
        } else null
    }

@JvmName("mapZipExtension")
fun <A, B> Map<String, A>.mapZip(actual: Map<String, B>): List<Triple<String, A, B>> = mapZip(this, actual)

fun capitalizeFirstChar(text: String): String = text.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

@JvmName("capitalizeFirstCharExtension")
fun String.capitalizeFirstChar(): String = capitalizeFirstChar(this)
