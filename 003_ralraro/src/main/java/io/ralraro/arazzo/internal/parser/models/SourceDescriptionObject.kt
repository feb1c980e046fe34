/*
 * Jackson model for one source description entry, with a required name and url and an optional
 * type. Any JSON keys not bound to a field are handed to a private Extensions holder on read and
 * written back from it on write.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

data class SourceDescriptionObject(
    @field:JsonProperty(value = "name", required = true) val name: String,
    @field:JsonProperty(value = "url", required = true) val url: String,
    @field:JsonProperty(value = "type", required = false) val type: SourceDescriptionType? = null,
    @field:JsonIgnore private val extensions: Extensions = Extensions()
) : HasExtensions {
    /**
     * Jackson calls this once for each unrecognised property while reading, so those keys end up
     * in extensions instead of being dropped.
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
