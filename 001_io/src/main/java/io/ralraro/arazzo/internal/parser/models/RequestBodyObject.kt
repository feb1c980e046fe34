/*
 * Models a request body read by Jackson, with an optional content type, payload and replacements.
 * Unknown keys go through the any-setter into an Extensions holder, and the any-getter writes them
 * back out. resolvePayload turns the payload into a Value, and matchesContentType tests an actual
 * content type against the declared one.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import io.ktor.http.ContentType
import io.ralraro.core.value.Value

data class RequestBodyObject(
    @field:JsonProperty("contentType", required = false) val contentType: String? = null,
    @field:JsonProperty("payload", required = false) val payload: ArazzoValue? = null,
    @field:JsonProperty("replacements", required = false) val replacements: List<ReplacementElement>? = null,
    @field:JsonIgnore
    private val extensions: Extensions = Extensions(),
) : HasExtensions by extensions {
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()

    fun resolvePayload(): Value? = payload?.toValue()

    // The declared content type acts as the pattern the given content type has to match
    fun matchesContentType(contentType: String?): Boolean {
        // If no content type is declared, every input matches, null included.
        val mediaRange = this.contentType ?: return true
        // If a content type is declared, a missing actual type never matches.
        val actualMediaType = contentType ?: return false

        return try {
            val parsedMediaType = ContentType.parse(actualMediaType)
            parsedMediaType.match(mediaRange)
        } catch (_: Throwable) {
            false
        }
    }

    companion object {
        fun from(value: Any): RequestBodyObject {
            // Only the payload is set; every other field keeps its default.
            return RequestBodyObject(payload = ArazzoValue.from(value))
        }
    }
}
