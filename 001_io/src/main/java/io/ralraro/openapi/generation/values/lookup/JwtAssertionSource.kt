package io.ralraro.openapi.generation.values.lookup

/**
 * Looks up known example values by key. Given the segments of a path, innermost first, it yields
 * the values recorded for each segment in that order.
 */
class JwtAssertionSource(private val valuesByKey: Map<String, List<String>> = emptyMap()) {
    fun split(segments: List<String>): Sequence<String> =
        segments.asSequence().flatMap { segment -> valuesByKey[segment].orEmpty().asSequence() }
}
