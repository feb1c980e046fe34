package io.ralraro.enterprise.matching

import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Reads matcher arguments as a map: an object as is, or the inner text of a keyed matcher such
 * as "dataType: string, times: 2", split on top-level commas into "key: value" pairs.
 */
object ValueMaps {
    fun asMap(value: Value): Map<String, Value>? = when (value) {
        is JSONObjectValue -> value.jsonObject
        is StringValue -> parseArguments(value.string)
        else -> null
    }

    private fun parseArguments(text: String): Map<String, Value>? {
        if (text.isBlank()) return null
        return splitTopLevel(text).associate { part ->
            val colon = part.indexOf(':').takeIf { it > 0 } ?: return null
            val key = part.substring(0, colon).trim()
            val raw = part.substring(colon + 1).trim()
            key to if (raw.length >= 2 && raw.first() in "'\"" && raw.last() == raw.first()) {
                StringValue(raw.substring(1, raw.length - 1))
            } else {
                parsedValue(raw)
            }
        }
    }

    // Commas inside brackets, parentheses, braces or quotes belong to the nested value.
    private fun splitTopLevel(text: String): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var quote: Char? = null
        val current = StringBuilder()
        for (c in text) {
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' -> quote = c
                c in "([{" -> depth++
                c in ")]}" -> depth--
                c == ',' && depth == 0 -> { parts.add(current.toString()); current.clear(); continue }
            }
            current.append(c)
        }
        parts.add(current.toString())
        return parts.filter { it.isNotBlank() }
    }
}

fun Value.asMap(): Map<String, Value>? = ValueMaps.asMap(this)

fun Value.toMap(): Map<String, Value>? = ValueMaps.asMap(this)
