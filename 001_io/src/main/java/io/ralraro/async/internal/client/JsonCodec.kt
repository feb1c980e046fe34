/*
 * Converts bodies to and from UTF-8 JSON with one shared Jackson mapper; strings are written
 * as-is, never quoted.
 */
package io.ralraro.async.internal.client

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.removeUtfByteOrderMark

internal object JsonCodec {
    private val objectMapper: ObjectMapper = ObjectMapper()

    fun serialize(body: Any): ByteArray = toJsonString(body).toByteArray(Charsets.UTF_8)

    fun decodeJsonString(bytes: ByteArray): String {
        val rawJson = String(bytes, Charsets.UTF_8).removeUtfByteOrderMark()
        // A quoted literal such as "\"abc\"" decodes to abc; text that fails to parse as a JSON
        // string comes back unchanged.
        return runCatching { objectMapper.readValue(rawJson, String::class.java) }.getOrNull() ?: rawJson
    }

    private fun toJsonString(body: Any): String = if (body is String) body else objectMapper.writeValueAsString(body)
}
