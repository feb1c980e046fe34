// Stand-in for the missing shared library: io.ralraro.core.Dictionary (written from its callers).
package io.ralraro.core

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/**
 * Example values by lookup path ("address.city", "items[*].id"), used by generation before it
 * makes up a value.
 */
class Dictionary(private val data: Map<String, Value> = emptyMap()) {
    fun getValueFor(lookupPath: String): Value? {
        if (lookupPath.isBlank()) return null
        val normalized = lookupPath.replace("?", "").replace(Regex("\\[\\d+]"), "[*]").removePrefix(".")
        return data[normalized] ?: data[lookupPath]
    }

    fun isEmpty(): Boolean = data.isEmpty()

    companion object {
        /** Flattens nested objects into lookup paths; keys that already are paths are kept as they are. */
        fun from(data: Map<String, Value>): Dictionary = Dictionary(flatten("", data))

        private fun flatten(prefix: String, data: Map<String, Value>): Map<String, Value> =
            data.entries.fold(emptyMap()) { acc, (key, value) ->
                val path = if (prefix.isEmpty()) key else "$prefix.$key"
                acc + (path to value) + when (value) {
                    is JSONObjectValue -> flatten(path, value.jsonObject)
                    is JSONArrayValue -> value.list.firstOrNull()?.let { first ->
                        mapOf("$path[*]" to first) + ((first as? JSONObjectValue)?.let { flatten("$path[*]", it.jsonObject) } ?: emptyMap())
                    } ?: emptyMap()
                    else -> emptyMap()
                }
            }
    }
}
