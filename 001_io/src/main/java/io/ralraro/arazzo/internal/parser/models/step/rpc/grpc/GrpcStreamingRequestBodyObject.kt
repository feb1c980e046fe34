/*
 * Binds the body of a streaming gRPC request: a free-form contentType string, a required payload
 * and optional replacements. JSON keys that match no declared property go through the any-setter
 * into a private Extensions holder, and the any-getter writes them back beside the declared
 * fields.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc.grpc

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.HasExtensions
import io.ralraro.arazzo.internal.parser.models.ReplacementElement

data class GrpcStreamingRequestBodyObject(
    @JsonProperty("contentType")
    val contentType: String? = null,

    @JsonProperty("payload", required = true)
    @get:JsonProperty("payload", required = true)
    val payload: ArazzoValue?,

    @JsonProperty("replacements")
    val replacements: List<ReplacementElement>? = null,

    @JsonIgnore
    private val extensions: Extensions = Extensions(),
) : HasExtensions {
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> {
        return extensions.getExtensions()
    }
}
