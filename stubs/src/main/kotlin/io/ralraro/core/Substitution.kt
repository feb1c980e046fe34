// Stand-in for the missing shared library: io.ralraro.core.Substitution (written from its callers).
package io.ralraro.core

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Values captured from one exchange and looked up in the next. In an example, "(name:type)" (or
 * "$store(name)") captures the value found at the same place in the running exchange under "name";
 * "$(name)" is replaced by the stored value.
 */
class Substitution(val store: Map<String, Value> = emptyMap()) {
    /** Walks the original (example) value next to the running value and stores each captured value. */
    fun upsertStoreUsing(original: Value, running: Value, resolver: Resolver = Resolver()): Substitution =
        Substitution(store + captures(original, running))

    private fun captures(original: Value, running: Value): Map<String, Value> = when {
        original is StringValue -> captureName(original.string)?.let { mapOf(it to running) } ?: emptyMap()
        original is JSONObjectValue && running is JSONObjectValue ->
            original.jsonObject.entries.fold(emptyMap()) { acc, (key, value) ->
                acc + (running.jsonObject[key.removeSuffix("?")]?.let { captures(value, it) } ?: emptyMap())
            }
        original is JSONArrayValue && running is JSONArrayValue ->
            original.list.zip(running.list).fold(emptyMap()) { acc, (o, r) -> acc + captures(o, r) }
        else -> emptyMap()
    }

    /** Replaces "$(name)" lookups in the value with stored values. */
    fun substitute(value: Value): Value = when (value) {
        is StringValue -> substituteString(value)
        is JSONObjectValue -> JSONObjectValue(value.jsonObject.mapValues { substitute(it.value) })
        is JSONArrayValue -> JSONArrayValue(value.list.map { substitute(it) })
        else -> value
    }

    private fun substituteString(value: StringValue): Value {
        val whole = LOOKUP.matchEntire(value.string.trim())
        if (whole != null) return lookup(whole.groupValues[1]) ?: value
        if (!LOOKUP.containsMatchIn(value.string)) return value
        return StringValue(LOOKUP.replace(value.string) { m -> lookup(m.groupValues[1])?.toStringLiteral() ?: m.value })
    }

    private fun lookup(path: String): Value? {
        val segments = path.trim().split(".")
        val head = store[segments.first()] ?: return store[path.trim()]
        if (segments.size == 1) return head
        return (head as? JSONObjectValue)?.findFirstChildByPath(segments.drop(1))
    }

    companion object {
        private val LOOKUP = Regex("""\$\(([^()]+)\)""")
        private val CAPTURE = Regex("""^\((\w[\w-]*):[\w-]+\)$|^\${'$'}store\((\w[\w.-]*)\)$""")

        private fun captureName(string: String): String? =
            CAPTURE.matchEntire(string.trim())?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }

        fun isOrContainsLookup(string: String): Boolean = LOOKUP.containsMatchIn(string)

        fun isOrContainsCapture(string: String): Boolean = captureName(string) != null
    }
}
