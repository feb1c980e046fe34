/*
 * Holds rule settings and named profiles, both empty by default, and renders itself as YAML text.
 */
package io.ralraro.linter.internal.model

import com.fasterxml.jackson.annotation.JsonProperty

data class LintConfig(
    @get:JsonProperty("rules")
    val rules: Map<String, RuleConfig> = emptyMap(),
    @get:JsonProperty("profiles")
    val profiles: Map<String, Profile> = emptyMap()
) {
    fun toYaml(): String = yamlMapper.writeValueAsString(this)
}
