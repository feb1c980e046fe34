/*
 * Models a rule set as general rule configurations plus per-OpenAPI-version ones, and can switch
 * named rules off or merge the rules for one version.
 */
package io.ralraro.linter.internal.model

import com.fasterxml.jackson.annotation.JsonIgnore
import io.ralraro.linter.internal.config.OpenApiSpecVersion

data class RuleSet(
    val types: List<String> = emptyList(),
    val rules: Map<String, RuleConfig> = emptyMap(),
    val versionedRules: Map<OpenApiSpecVersion, Map<String, RuleConfig>> = emptyMap(),
) {
    @JsonIgnore
    fun withExcludedRules(excludedRules: List<String>): RuleSet {
        // With nothing excluded, the same instance is returned instead of a copy.
        if (excludedRules.isEmpty()) return this
        return copy(
            rules = rules.turnLintSeverityOffFor(excludedRules),
            versionedRules = versionedRules.mapValues { (_, versionRules) ->
                versionRules.turnLintSeverityOffFor(excludedRules)
            },
        )
    }

    // Excluded rules keep their type but are switched off.
    @JsonIgnore
    private fun Map<String, RuleConfig>.turnLintSeverityOffFor(excludedRules: List<String>): Map<String, RuleConfig> =
        mapValues { (ruleName, config) ->
            if (excludedRules.contains(ruleName)) {
                RuleConfig.SeverityOnly(LintSeverity.off, type = config.type)
            } else {
                config
            }
        }
}

fun RuleSet.rulesFor(version: OpenApiSpecVersion): Map<String, RuleConfig> {
    // Map plus keeps the right-hand value, so a versioned entry overrides a general entry with the
    // same rule name.
    return rules + versionRulesFor(version)
}

fun RuleSet.versionRulesFor(version: OpenApiSpecVersion): Map<String, RuleConfig> {
    // A version with no entry gives an empty map, so rulesFor then returns only the general rules.
    return versionedRules[version] ?: emptyMap()
}
