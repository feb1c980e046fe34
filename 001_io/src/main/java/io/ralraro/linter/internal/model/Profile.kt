/*
 * Holds one profile's data for Jackson: extended names, type names, and rule settings, each
 * defaulting to empty.
 */
package io.ralraro.linter.internal.model

import com.fasterxml.jackson.annotation.JsonProperty

data class Profile(
    @JsonProperty("extends") val extends: List<String> = emptyList(),
    @JsonProperty("types") val types: List<String> = emptyList(),
    @JsonProperty("rules") val rules: ProfileRules = ProfileRules(),
)
