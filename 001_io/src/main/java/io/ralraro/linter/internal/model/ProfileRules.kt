/*
 * Rule section of a profile as Jackson maps it: extended names, include and exclude lists, and
 * per-rule config overrides keyed by string, all empty by default.
 */
package io.ralraro.linter.internal.model

import com.fasterxml.jackson.annotation.JsonProperty

data class ProfileRules(
    @JsonProperty("extends") val extends: List<String> = emptyList(),
    @JsonProperty("include") val include: List<String> = emptyList(),
    @JsonProperty("exclude") val exclude: List<String> = emptyList(),
    @JsonProperty("override") val override: Map<String, RuleConfig> = emptyMap(),
)
