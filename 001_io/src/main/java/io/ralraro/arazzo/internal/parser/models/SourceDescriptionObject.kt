/*
 * Describes a source description read by Jackson, with a required name and url and an optional
 * type. Extension keys are routed into an Extensions holder and serialized back through the
 * any-getter. The companion builds a default name from a file and a source type.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import java.io.File

data class SourceDescriptionObject(
    @field:JsonProperty("name", required = true) val name: String,
    @field:JsonProperty("url", required = true) val url: String,
    @field:JsonProperty("type", required = false) val type: SourceDescriptionType? = null,
    @field:JsonIgnore
    private val extensions: Extensions = Extensions(),
) : HasExtensions by extensions {

    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()

    companion object {
        @JvmStatic
        fun defaultNameForFile(file: File, type: SourceDescriptionType): String {
            // Drops the last extension and uppercases the first character, so "petstore.yaml"
            // becomes "Petstore".
            val baseName = file.nameWithoutExtension.replaceFirstChar { it.uppercase() }
            // The when is exhaustive over the enum, so adding a type needs a branch here. For
            // "Petstore", OpenApi gives "PetstoreApi", AsyncApi gives "AsyncPetstoreApi" and
            // Arazzo keeps "Petstore".
            return when (type) {
                SourceDescriptionType.OpenApi -> "${baseName}Api"
                SourceDescriptionType.AsyncApi -> "Async${baseName}Api"
                SourceDescriptionType.Graphql -> "${baseName}GraphQL"
                SourceDescriptionType.Protobuf -> "${baseName}Proto"
                SourceDescriptionType.Arazzo -> baseName
            }
        }
    }
}
