/*
 * Holds a Twirp step's request body as Jackson reads it. Known fields bind by name, and every
 * other key goes through the any-setter into a private Extensions store. On writing, the
 * any-getter flattens that store back into the object, while JsonIgnore keeps it from appearing as
 * a nested property.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc.twirp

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
 * Each listed property defaults to null, so an empty JSON object deserialises without error.
 */
public data class TwirpRequestBodyObject(
    @JsonProperty("contentType") public val contentType: TwirpContentType? = null,
    @JsonProperty("payload") public val payload: ArazzoValue? = null,
    @JsonProperty("replacements") public val replacements: List<ReplacementElement>? = null,
    @field:JsonIgnore private val extensions: Extensions = Extensions(),
) : HasExtensions {

    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
}
