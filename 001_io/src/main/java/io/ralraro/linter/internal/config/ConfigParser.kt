/*
 * Turns a raw nested map of config values into a LintConfig, collecting readable problem messages
 * instead of throwing on bad input. parse reports unknown top-level keys, then hands the profiles
 * and rules sections to helpers that all append to one shared problems list. Each helper falls
 * back to an empty collection, a default object or the off severity when a value has the wrong
 * shape, so parsing always finishes. Single rule entries go through parseRuleConfig, which uses
 * parseSeverity and parseMaturity for string fields.
 */
package io.ralraro.linter.internal.config

import io.ralraro.linter.internal.model.LintConfig
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.Profile
import io.ralraro.linter.internal.model.ProfileRules
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal object ConfigParser {
    /**
     * Keys accepted at the root; any other key is reported but does not stop parsing.
     */
    private val topLevelKeys = setOf("rules", "profiles")
    private val profileKeys = setOf("extends", "types", "rules")
    private val ruleKeys = setOf("extends", "include", "exclude", "override")

    fun parse(map: Map<String, Any?>): ConfigParseResult {
        val problems = mutableListOf<String>()
        map.keys.filter { it !in topLevelKeys }.forEach { problems.add("Unknown top-level config key '$it'.") }

        // Profiles are parsed before the top-level rules, so their problems come first in the
        // list.
        val profiles = parseProfiles(map["profiles"], problems)
        val config = LintConfig(
            rules = parseRuleConfigs(map, "rules", "rules", problems),
            profiles = profiles
        )
        return ConfigParseResult(config, problems)
    }

    private fun parseProfiles(value: Any?, problems: MutableList<String>): Map<String, Profile> {
        // An absent profiles section is not a problem and yields no profiles.
        if (value == null) return emptyMap()
        val source = value as? Map<*, *> ?: run {
            problems.add("profiles must be a map.")
            return emptyMap()
        }

        // Every entry is checked; entries whose keys render to the same name overwrite earlier ones.
        return source.entries.associate { (key, profileValue) ->
            val name = key?.toString().orEmpty()
            // A profile whose value is not a map is still added, as a default Profile, so its name
            // stays defined.
            val profileMap = profileValue as? Map<*, *> ?: run {
                problems.add("Profile '$name' must be a map.")
                return@associate name to Profile()
            }
            profileMap.keys.filter { it !in profileKeys }.forEach { problems.add("Unknown key '$it' in profile '$name'.") }

            val rules = parseProfileRules(name, profileMap["rules"], problems)
            name to Profile(
                extends = parseStringList(profileMap, "extends", "profile '$name'.extends", problems),
                types = parseStringList(profileMap, "types", "profile '$name'.types", problems),
                rules = rules
            )
        }
    }

    private fun parseProfileRules(profile: String, value: Any?, problems: MutableList<String>): ProfileRules {
        // Missing rules in a profile means an empty ProfileRules, with no problem reported.
        if (value == null) return ProfileRules()
        val source = value as? Map<*, *> ?: run {
            problems.add("rules in profile '$profile' must be a map.")
            return ProfileRules()
        }
        // The override section below reuses parseRuleConfigs, so its entries follow the same forms
        // as top-level rules.
        source.keys.filter { it !in ruleKeys }.forEach { problems.add("Unknown key '$it' in profile '$profile'.rules.") }
        return ProfileRules(
            extends = parseStringList(source, "extends", "profile '$profile'.rules.extends", problems),
            include = parseStringList(source, "include", "profile '$profile'.rules.include", problems),
            exclude = parseStringList(source, "exclude", "profile '$profile'.rules.exclude", problems),
            override = parseRuleConfigs(source, "override", "profile '$profile'.rules.override", problems)
        )
    }

    /**
     * An absent or null key gives an empty list silently. Non-string items are dropped one by one
     * and reported by index, so ["a", 3, "b"] yields ["a", "b"] and reports path[1].
     */
    private fun parseStringList(map: Map<*, *>, key: String, path: String, problems: MutableList<String>): List<String> {
        val value = map[key] ?: return emptyList()
        val list = value as? List<*> ?: run {
            problems.add("$path must be a list.")
            return emptyList()
        }
        return list.mapIndexedNotNull { index, item ->
            if (item is String) item else {
                problems.add("$path[$index] must be a string.")
                null
            }
        }
    }

    /**
     * Entries with non-string rule ids are skipped and reported, while the other entries in the
     * same map are still parsed.
     */
    private fun parseRuleConfigs(map: Map<*, *>, key: String, path: String, problems: MutableList<String>): Map<String, RuleConfig> {
        val value = map[key] ?: return emptyMap()
        val source = value as? Map<*, *> ?: run {
            problems.add("$path must be a map.")
            return emptyMap()
        }
        return source.mapNotNull { (ruleId, rawConfig) ->
            val id = ruleId as? String ?: run {
                problems.add("$path rule id must be a string.")
                return@mapNotNull null
            }
            id to parseRuleConfig(rawConfig, "$path.$id", problems)
        }.toMap()
    }

    /**
     * Accepts three forms: a severity string, a boolean (true is error, false is off), or a
     * detailed map.
     */
    private fun parseRuleConfig(value: Any?, path: String, problems: MutableList<String>): RuleConfig {
        return when (value) {
            is String -> RuleConfig.SeverityOnly(parseSeverity(value, path, problems))
            is Boolean -> RuleConfig.SeverityOnly(if (value) LintSeverity.error else LintSeverity.off)
            is Map<*, *> -> {
                val severity = when (val severityValue = value["severity"]) {
                    // A map without severity enables the rule, so {message: "x"} gives severity
                    // error.
                    null -> LintSeverity.error
                    is String -> parseSeverity(severityValue, path, problems)
                    is Boolean -> if (severityValue) LintSeverity.error else LintSeverity.off
                    else -> {
                        problems.add("$path.severity must be a string or boolean.")
                        // A severity of any other type, such as a number, turns the rule off.
                        LintSeverity.off
                    }
                }
                // Non-string values here become null through the safe cast; the loop below reports
                // them.
                val message = value["message"] as? String
                val maturity = (value["maturity"] as? String)?.let { parseMaturity(it, path, problems) }
                val type = value["type"] as? String
                listOf("message", "maturity", "type").forEach { key ->
                    if (value[key] != null && value[key] !is String) problems.add("$path.$key must be a string.")
                }
                // Options are every remaining string-keyed, non-null entry minus the four reserved
                // keys, so {severity: "warn", max: 3} gives options {max=3}.
                val options = value.mapNotNull { (key, optionValue) -> (key as? String)?.let { k -> optionValue?.let { k to it } } }.toMap()
                    .filterKeys { it != "severity" && it != "message" && it != "maturity" && it != "type" }
                RuleConfig.Detailed(severity, message, maturity, type, options)
            }
            else -> {
                // Numbers, lists and a rule id mapped to null all end here, so the rule is turned
                // off.
                problems.add("$path must be a severity string, boolean, or map.")
                RuleConfig.SeverityOnly(LintSeverity.off)
            }
        }
    }

    private fun parseSeverity(value: String, path: String, problems: MutableList<String>): LintSeverity {
        // Matching ignores case, and "on", "true", "off", "false" and "warning" are accepted as
        // aliases.
        return when (value.lowercase()) {
            "on", "true" -> LintSeverity.error
            "off", "false" -> LintSeverity.off
            "warning" -> LintSeverity.warn
            else -> runCatching { LintSeverity.valueOf(value.lowercase()) }.getOrElse {
                problems.add("$path.severity must be one of error, warn, or off.")
                LintSeverity.off
            }
        }
    }

    private fun parseMaturity(value: String, path: String, problems: MutableList<String>): RuleMaturityLevel? {
        // Matching ignores case, so "Gold" becomes gold.
        return when (value.lowercase()) {
            "baseline" -> RuleMaturityLevel.baseline
            "silver" -> RuleMaturityLevel.silver
            "gold" -> RuleMaturityLevel.gold
            "platinum" -> RuleMaturityLevel.platinum
            else -> {
                problems.add("$path.maturity must be one of baseline, silver, gold, or platinum.")
                // An unknown level leaves maturity null rather than choosing a default level.
                null
            }
        }
    }
}
