/*
 * Flattens a nested JSON-like value into one map by recursing through objects and arrays. Along
 * the way it builds a path for each scalar. The transform decides which keys and values each
 * scalar contributes.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.Value

// Walks nested objects and arrays, handing every scalar and its dotted path to transform; null results are dropped.
private fun <T> flattenValue(value: Value, prefix: String = "", transform: (Value, String) -> Map<String, T>): Map<String, T> {
    // Values that are neither containers nor scalars contribute nothing.
    return when (value) {
        is JSONObjectValue -> flattenObject(value, prefix, transform)
        is JSONArrayValue -> flattenArray(value, prefix, transform)
        is ScalarValue -> transform(value, prefix)
        else -> emptyMap()
    }.filterValues { it != null }
}

private fun <T> flattenObject(value: JSONObjectValue, prefix: String = "", transform: (Value, String) -> Map<String, T>): Map<String, T> {
    return value.jsonObject.map { (key, nestedValue) ->
        val newKey = if (prefix.isNotEmpty()) "$prefix.$key" else key
        flattenValue(nestedValue, newKey, transform)
    }.fold(emptyMap()) { acc, map ->
        acc + map
    }
}

// Array elements share one path, marked with the [*] wildcard.
private fun <T> flattenArray(value: JSONArrayValue, prefix: String = "", transform: (Value, String) -> Map<String, T>): Map<String, T> {
    // Every element gets the same path, such as "items[*]", so later elements overwrite earlier
    // ones whenever transform returns equal keys.
    return value.list.map {
        flattenValue(it, prefix = "$prefix[*]", transform)
    }.fold(emptyMap()) { acc, map ->
        acc + map
    }
}

/**
 * The prefix starts every path; pass an empty string for paths that begin at the top level.
 */
fun <T> flatten(
    value: Value,
    prefix: String,
    transform: (Value, String) -> Map<String, T>
): Map<String, T> {
    return flattenValue(value, prefix, transform)
}
