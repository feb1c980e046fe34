/*
 * Turns raw text into a `Value` by looking at its first character after trimming. Text starting
 * with `{` becomes a JSON object, `[` an array, `<` XML, and anything else a scalar. Any exception
 * during parsing falls back to a plain `StringValue` of the trimmed text.
 */
package io.ralraro.async.internal.messages

import io.ralraro.core.pattern.parsedScalarValue
import io.ralraro.core.utilities.jsonStringToValueArray
import io.ralraro.core.utilities.jsonStringToValueMap
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.toXMLNode

object ValueParser {
    fun parse(raw: String?): Value {
        // A null input returns the shared `emptyString` value instead of throwing.
        if (raw == null) return emptyString
        // Drop surrounding whitespace and a leading byte order mark
        val trimmed = raw.trim().removePrefix("\uFEFF")
        return runCatching {
            when {
                trimmed.startsWith("{") -> JSONObjectValue(jsonStringToValueMap(trimmed))
                trimmed.startsWith("[") -> JSONArrayValue(jsonStringToValueArray(trimmed))
                trimmed.startsWith("<") -> toXMLNode(trimmed)
                else -> parsedScalarValue(trimmed)
            }
        }.getOrElse { StringValue(trimmed) }
    }
}

fun String.parseValue(): Value = ValueParser.parse(this)
