package io.ralraro.async.core.correlation

import io.ralraro.core.pattern.parsedScalarValue
import io.ralraro.core.utilities.jsonStringToValueArray
import io.ralraro.core.utilities.jsonStringToValueMap
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.toXMLNode

// Parses text as JSON, XML or a scalar, falling back to a plain string when parsing fails.
fun parseValue(text: String?): Value {
    // Strip a leading byte order mark before detecting the format.
    val candidate = text?.trim()?.removePrefix("\uFEFF") ?: return emptyString

    return try {
        when {
            // The first character only picks the parser; malformed JSON or XML is not reported as
            // an error.
            candidate.startsWith("{") -> JSONObjectValue(jsonStringToValueMap(candidate))
            candidate.startsWith("[") -> JSONArrayValue(jsonStringToValueArray(candidate))
            candidate.startsWith("<") -> toXMLNode(candidate)
            else -> parsedScalarValue(candidate)
        }
    } catch (e: Throwable) {
        // Any failure returns the trimmed text as a StringValue, while null input returns
        // emptyString.
        StringValue(candidate)
    }
}
