/*
 * Holds the info block: title, summary, description and version bind to named JSON keys, and any
 * other key is kept in Extensions and written back beside them.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

data class InfoObject(
    @JsonProperty(value = "title", required = false)
    val title: String,

    @JsonProperty(value = "summary", required = false)
    val summary: String? = null,

    @JsonProperty(value = "description", required = false)
    val description: String? = null,

    @JsonProperty(value = "version", required = true)
    val version: String,

    @JsonIgnore
    private val extensions: Extensions = Extensions()

) : HasExtensions {
    /**
     * Jackson calls this for each key that matches no declared property and hands it on to the
     * extensions field.
     */
    @JsonAnySetter
    override fun setExtension(key: String, value: Any?) {
        extensions.setExtension(key, value)
    }

    @JsonAnyGetter
    override fun getExtensions(): Map<String, Any?> {
        return extensions.getExtensions()
    }
}
