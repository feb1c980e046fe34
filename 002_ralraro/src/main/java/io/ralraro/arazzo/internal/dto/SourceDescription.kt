/*
 * Describes one source by a name, a URL and a free-form type string, none of them nullable.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class SourceDescription(
    @JsonProperty("name")
    val name: String,

    @JsonProperty("url")
    val url: String,

    @JsonProperty("type")
    val type: String
)
