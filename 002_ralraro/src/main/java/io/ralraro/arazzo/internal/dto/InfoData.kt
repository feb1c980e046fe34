/*
 * Carries descriptive metadata read from JSON: a required title and version, plus an optional
 * summary and description.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonProperty

data class InfoData(
    @JsonProperty("title")
    val title: String,

    @JsonProperty("version")
    val version: String,

    @JsonProperty("summary")
    val summary: String? = null,

    @JsonProperty("description")
    val description: String? = null
)
