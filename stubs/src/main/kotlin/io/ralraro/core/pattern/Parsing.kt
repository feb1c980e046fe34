// Stand-in for the missing shared library: io.ralraro.core.pattern.parsedValue, parsedJSON, parsedJSONObject,
// parsedJsonValue, parsedScalarValue, readValue (written from their callers). JSON via Jackson, YAML via SnakeYAML.
package io.ralraro.core.pattern

import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.EmptyString
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.nativeToValue
import io.ralraro.core.value.parseJsonText
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.io.File

/** JSON text that must be an object or an array. */
fun parsedJSON(content: String): Value {
    val trimmed = content.trim()
    if (!trimmed.startsWith("{") && !trimmed.startsWith("["))
        throw ContractException("Expected a JSON object or array, but got: ${trimmed.take(100)}")
    return parseJsonText(trimmed)
}

fun parsedJSONObject(content: String): JSONObjectValue =
    parsedJSON(content) as? JSONObjectValue ?: throw ContractException("Expected a JSON object, but got: ${content.trim().take(100)}")

/** Any JSON value, scalars included. */
fun parsedJsonValue(content: String?): Value =
    if (content.isNullOrBlank()) EmptyString else parseJsonText(content)

/** JSON when the text is an object or array; otherwise a scalar read from the text. */
fun parsedValue(content: String?): Value {
    if (content == null) return EmptyString
    val trimmed = content.trim()
    return when {
        trimmed.startsWith("{") || trimmed.startsWith("[") ->
            try { parsedJSON(trimmed) } catch (e: ContractException) { StringValue(content) }
        else -> parsedScalarValue(content)
    }
}

/** "12" and "1.5" give numbers, "true"/"false" booleans, "null" NullValue, anything else a string. */
fun parsedScalarValue(content: String?): ScalarValue {
    if (content == null) return NullValue
    val trimmed = content.trim()
    return when {
        trimmed == "null" -> NullValue
        trimmed == "true" -> BooleanValue(true)
        trimmed == "false" -> BooleanValue(false)
        trimmed.matches(Regex("-?\\d{1,9}")) -> NumberValue(trimmed.toInt())
        trimmed.matches(Regex("-?\\d{10,18}")) -> NumberValue(trimmed.toLong())
        trimmed.matches(Regex("-?\\d+")) -> NumberValue(trimmed.toBigInteger())
        trimmed.matches(Regex("-?\\d*\\.\\d+([eE][-+]?\\d+)?|-?\\d+[eE][-+]?\\d+")) -> NumberValue(trimmed.toBigDecimal())
        else -> StringValue(content)
    }
}

/** Reads a JSON or YAML file (YAML for .yaml/.yml) into a Value. */
fun readValue(file: File): Value {
    if (!file.exists()) throw ContractException("File ${file.path} does not exist")
    val text = file.readText()
    return when (file.extension.lowercase()) {
        "yaml", "yml" -> nativeToValue(Yaml(SafeConstructor(LoaderOptions())).load<Any?>(text))
        "json" -> parsedJsonValue(text)
        else -> parsedValue(text)
    }
}

@JvmName("readValueOf")
fun File.readValue(): Value = readValue(this)
