/*
 * Turns values into text (strings pass through, other values are serialized to JSON), always
 * strips surrounding whitespace and a leading byte order mark, and unwraps JSON that arrived as a
 * quoted string with escapes.
 */
package io.ralraro.async

import com.fasterxml.jackson.databind.ObjectMapper

fun Any.asString(): String = when(this) {
    is String -> this.removeUtfByteOrderMark()
    else -> ObjectMapper().writeValueAsString(this).orEmpty().removeUtfByteOrderMark()
}

fun String.removeUtfByteOrderMark(): String {
    return this.trim().removePrefix("\uFEFF")
}

fun String.shouldNormalizeJson(): Boolean {
    // Requires both surrounding quotes and at least one escaped newline or quote; "\"abc\"" has no
    // escapes, so it is left unchanged.
    return this.startsWith("\"") && this.endsWith("\"") && (this.contains("\\n") || this.contains("\\\""))
}

fun String.normalizeEscapedJsonString(): String {
    if (!this.shouldNormalizeJson()) return this
    return this
        .replace("\\n", "\n")
        .replace("\\\"", "\"")
        .removeSurrounding("\"")
}
