/*
 * Describes a request body with an optional content type, payload and replacements, turns the
 * payload into a core Value, and tests content types.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonProperty

import io.ralraro.core.value.Value

import javax.activation.MimeType

data class RequestBodyObject(
    @JsonProperty("contentType", required = false) val contentType: String? = null,
    @JsonProperty("payload", required = false) val payload: ArazzoValue? = null,
    @JsonProperty("replacements", required = false) val replacements: List<ReplacementElement>? = null
) {
    fun resolvePayload(): Value? {
        return this.payload?.toValue()
    }

    /**
     * With no declared type, everything matches. Otherwise MimeType compares primary type and
     * subtype, so "application/json" matches "application/json; charset=utf-8". A null argument,
     * compared as an empty string, fails to parse and returns false.
     */
    fun matchesContentType(contentType: String?): Boolean {
        if (this.contentType == null) return true
        return try {
            MimeType(this.contentType).match(MimeType(contentType ?: ""))
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        /**
         * Sets only the payload, so the result accepts every content type.
         */
        fun from(value: Any): RequestBodyObject {
            return RequestBodyObject(
                payload = ArazzoValue.from(value)
            )
        }
    }
}
