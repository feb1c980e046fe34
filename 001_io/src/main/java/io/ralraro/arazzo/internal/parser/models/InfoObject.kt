/*
 * Binds an info block whose title and version are required. Any other JSON keys are stored in an
 * Extensions holder and written back out as flat keys.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode

data class InfoObject(
    @JsonProperty("title", required = true) val title: String,
    @JsonProperty("summary", required = false) val summary: String? = null,
    @JsonProperty("description", required = false) val description: String? = null,
    @JsonProperty("version", required = true) val version: String,
    @JsonIgnore private val extensions: Extensions = Extensions(),
) : HasExtensions {
    /**
     * Jackson routes each property with no matching field here, so unknown keys are kept rather
     * than failing.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: JsonNode?) {
        extensions.setExtension(key, value)
    }

    /**
     * Writes the stored extensions as top-level keys.
     */
    @JsonAnyGetter
    override fun getExtensions(): Map<String, JsonNode> = extensions.getExtensions()
}
