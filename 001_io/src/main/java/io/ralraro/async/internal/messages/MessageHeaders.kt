/*
 * Wraps a map of raw message headers and offers it unchanged, with every value turned into a
 * string, or split into the two FIFO keys and all other attributes. `parseHeaders` resolves a
 * pattern that must be a JSON object pattern. It then parses each header value against that key's
 * field pattern, or generically when the key has none. The result is a `ParsedMessageHeaders` that
 * holds both the raw map and the parsed `JSONObjectValue`.
 */
package io.ralraro.async.internal.messages

import io.ralraro.async.asString
import io.ralraro.core.Resolver
import io.ralraro.core.log.getLogger
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONObjectValue

public data class MessageHeaders(public val rawHeaders: Map<String, Any>) {
    public val entries: Set<Map.Entry<String, Any>> get() = rawHeaders.entries
    public fun getHeader(key: String): Any? = rawHeaders[key]
    public fun isEmpty(): Boolean = rawHeaders.isEmpty()
    public fun isNotEmpty(): Boolean = rawHeaders.isNotEmpty()
    public fun toStringMap(): Map<String, String> = rawHeaders.mapValues { it.value.asString() }

    public fun headerValue(key: String): Any? = rawHeaders[key]

    public fun allHeaders(): Map<String, Any> = rawHeaders

    public fun headerMap(): Map<String, Any> = rawHeaders

    public fun headers(): Map<String, String> = toStringMap()

    public fun hasHeaders(): Boolean = rawHeaders.isNotEmpty()

    /**
     * Keeps every key except `messageGroupId` and `messageDeduplicationId`, and the values keep
     * their original types.
     */
    public fun messageAttributes(): Map<String, Any> = rawHeaders.filterKeys { it !in FIFO_KEYS }

    /**
     * Returns at most the two FIFO keys with their values turned into strings; a key absent from
     * the raw map is absent here too.
     */
    public fun fifoAttributes(): Map<String, String> = rawHeaders.filterKeys { it in FIFO_KEYS }.mapValues { it.value.asString() }

    public operator fun get(key: String): Any? = rawHeaders[key]

    public fun parseHeaders(
        headersPattern: Pattern,
        resolver: Resolver
    ): ParsedMessageHeaders {
        // The safe cast turns any non-object pattern into null, so the `require` below rejects it
        // with an `IllegalArgumentException`.
        val resolvedPattern = resolvedHop(headersPattern, resolver) as? JSONObjectPattern
        require(resolvedPattern != null) { "Headers pattern must be a JSON object" }

        // Headers without a declared pattern are parsed generically; parse failures fall back to the same
        val parsedMap = rawHeaders.mapValues { (key, raw) ->
            runCatching {
                val rawStr = raw.asString()
                val fieldPattern = resolvedPattern.patternForKey(key)
                if (fieldPattern != null) {
                    // Parsing against the declared field pattern can throw on a mismatch;
                    // `runCatching` sends that case to the generic fallback below.
                    fieldPattern.parse(rawStr, resolver)
                } else {
                    parsedValue(rawStr)
                }
            }.getOrElse { e ->
                getLogger().debug(e, "Failed to parse message header " + key)
                // A header whose value fails its declared pattern still appears in the result,
                // parsed generically, rather than aborting the whole map.
                parsedValue(raw.asString())
            }
        }

        // The raw map travels with the parsed object, so callers can use either form.
        return ParsedMessageHeaders(rawHeaders, JSONObjectValue(parsedMap))
    }

    private companion object {
        val FIFO_KEYS = setOf("messageGroupId", "messageDeduplicationId")
    }
}
