/*
 * Binds the body of a gRPC-Web request, where contentType must be one of the GrpcWebContentType
 * strings and every declared field may be absent. JSON keys that match no declared property are
 * stored through the any-setter in a private Extensions holder and written out again by the
 * any-getter.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc.grpcweb

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.parser.models.Extensions
import io.ralraro.arazzo.internal.parser.models.HasExtensions
import io.ralraro.arazzo.internal.parser.models.ReplacementElement

data class GrpcWebRequestBodyObject(
    @JsonProperty("contentType")
    val contentType: GrpcWebContentType? = null,

    @JsonProperty("payload")
    val payload: ArazzoValue? = null,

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
