/*
 * Models a streaming Connect request message with the same shape as the single request model,
 * except that payload is declared required; unlisted JSON keys go through the any-setter into an
 * Extensions store and are emitted again from it by the any-getter.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc.connect

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.HasExtensions
import io.ralraro.arazzo.internal.parser.models.ReplacementElement

data class ConnectStreamingRequestMessageObject(
    @param:JsonProperty("contentType") @field:JsonProperty("contentType") val contentType: ConnectContentType? = null,
    @get:JsonProperty(value = "payload", required = true) @param:JsonProperty(value = "payload", required = true) @field:JsonProperty(value = "payload", required = true) val payload: ArazzoValue?,
    @param:JsonProperty("replacements") @field:JsonProperty("replacements") val replacements: List<ReplacementElement>? = null,
    @field:JsonIgnore private val extensions: Extensions = Extensions(),
) : HasExtensions {
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
}
