/*
 * Models a Connect request message for Jackson: contentType, payload and replacements bind to
 * named properties, while any other key goes through the any-setter into a private Extensions
 * store that the any-getter serializes back.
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

/**
 * Each declared property defaults to null, so an object without them still binds; extensions is
 * skipped by normal field handling and reached only through the two overrides below.
 */
data class ConnectRequestMessageObject(
    @param:JsonProperty("contentType") @field:JsonProperty("contentType") val contentType: ConnectContentType? = null,
    @param:JsonProperty("payload") @field:JsonProperty("payload") val payload: ArazzoValue? = null,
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
