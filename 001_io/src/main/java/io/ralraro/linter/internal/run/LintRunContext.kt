/*
 * Answers rule questions for one lint run and one OpenAPI spec version: the merged configuration
 * of each rule, its settings, type and maturity, and whether it is active. Each lookup merges two
 * entries from a RuleSet, the version-specific rule first and then the general rule. The general
 * rule is skipped when the registry knows the rule but not for that version. A non-empty ruleTypes
 * list narrows results to matching types. explicitRuleSet is read only to tell whether a rule was
 * set to off. Relative paths are resolved against the working directory or the config file's
 * directory.
 */
package io.ralraro.linter.internal.run

import io.ralraro.linter.internal.assertion.ConfigurableRuleDefinition
import io.ralraro.linter.internal.assertion.ConfigurableRuleParser
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.RuleSet
import io.ralraro.linter.internal.model.RuleSettings
import io.ralraro.linter.internal.model.merge
import io.ralraro.linter.internal.model.toRuleSettings
import io.ralraro.linter.internal.model.versionRulesFor
import io.ralraro.linter.internal.rules.registry.RuleRegistry
import java.nio.file.Files
import java.nio.file.Path

data class LintRunContext(
    val ruleSet: RuleSet,
    val explicitRuleSet: RuleSet = RuleSet(),
    val configPath: Path?,
    val workingDirectory: Path,
    val metadata: LintRunMetadata = LintRunMetadata(),
) {
    /**
     * Falls back to the working directory when there is no config path or the path has no parent,
     * as with a bare name like "lint.yml".
     */
    val baseDirectory: Path
        get() = configPath?.parent ?: workingDirectory

    val ruleTypes: List<String>
        get() = ruleSet.types

    val hasRuleTypes: Boolean
        get() = ruleSet.types.isNotEmpty()

    fun normalizePath(rawPath: String): String = resolvePath(rawPath)

    fun getRuleConfig(ruleName: String, version: OpenApiSpecVersion): RuleConfig {
        // A rule configured in neither source reads as severity off instead of null.
        return resolveRuleConfig(ruleName, version) ?: RuleConfig.SeverityOnly(LintSeverity.off)
    }

    fun getRuleConfigs(version: OpenApiSpecVersion): Map<String, RuleConfig> {
        val versionRules = ruleSet.versionRulesFor(version)
        val applicableRules = ruleSet.rules.filterKeys { ruleName -> isRuleApplicable(ruleName, version) }
        // Set union, so a rule in both sources appears once; version keys {a} plus general keys
        // {a, b} gives {a, b}.
        val ruleNames = versionRules.keys + applicableRules.keys

        return ruleNames.mapNotNull { ruleName ->
            mergeConfigs(versionRules[ruleName], applicableRules[ruleName])?.let { ruleName to it }
        }.toMap()
    }

    /**
     * Rule definitions are parsed from the merged map, then kept only if their type passes the
     * ruleTypes filter.
     */
    fun getFilteredRules(version: OpenApiSpecVersion): List<ConfigurableRuleDefinition> =
        ConfigurableRuleParser.collectRules(getRuleConfigs(version))
            .filter { rule -> matchesRuleTypes(rule.ruleId, version) }

    fun getRuleSettings(ruleName: String, version: OpenApiSpecVersion): RuleSettings {
        return getRuleConfig(ruleName, version).toRuleSettings()
    }

    fun getRuleType(ruleName: String, version: OpenApiSpecVersion): String? {
        // The configured type wins; otherwise the registry category is used as a string, and the
        // result is null if the rule has neither.
        return resolveRuleConfig(ruleName, version)?.type ?: RuleRegistry.findRule(ruleName)?.category?.toString()
    }

    fun getRuleMaturities(version: OpenApiSpecVersion): Map<String, RuleMaturityLevel> {
        // Keeps rules that are active and whose merged severity is not off, then drops any rule
        // for which getRuleMaturity returns null.
        return getRuleConfigs(version)
            .filterKeys { ruleName -> isRuleActive(ruleName, version) }
            .filterValues { ruleConfig -> ruleConfig.toRuleSettings().severity != LintSeverity.off }
            .mapNotNull { (ruleName, _) ->
                getRuleMaturity(ruleName, version)?.let { maturity -> ruleName to maturity }
            }
            .toMap()
    }

    fun matchesRuleTypes(ruleName: String, version: OpenApiSpecVersion): Boolean {
        // An empty type list disables filtering, while a rule with no resolvable type fails any
        // non-empty filter.
        if (ruleTypes.isEmpty()) return true
        val type = getRuleType(ruleName, version) ?: return false
        return ruleTypes.contains(type)
    }

    fun isRuleActive(ruleName: String, version: OpenApiSpecVersion): Boolean {
        // Rules that explicitRuleSet sets to off also count as active here, even though their
        // severity is off.
        return matchesRuleTypes(ruleName, version) && (getRuleSettings(ruleName, version).severity != LintSeverity.off || isRuleOff(ruleName, version))
    }

    fun isRuleOff(ruleName: String, version: OpenApiSpecVersion): Boolean {
        // False when explicitRuleSet has no entry for the rule or gives it any severity other than
        // off.
        return resolveExplicitRuleConfig(ruleName, version)?.toRuleSettings()?.severity == LintSeverity.off
    }

    fun getRuleMaturity(ruleName: String, version: OpenApiSpecVersion): RuleMaturityLevel? {
        val ruleConfig = resolveRuleConfig(ruleName, version)
        // Configured maturity comes first, then registry maturity for known rules, then baseline
        // for configured custom rules, and null for unknown names.
        ruleConfig?.maturity?.let { return it }

        val coreRule = RuleRegistry.findRule(ruleName)
        return when {
            coreRule != null -> coreRule.maturity
            ruleConfig != null -> RuleMaturityLevel.baseline
            else -> null
        }
    }

    private fun mergeConfigs(vararg configs: RuleConfig?): RuleConfig? {
        // Nulls are dropped and the rest are folded left to right with merge; (a, null) returns a
        // unchanged, and all-null returns null.
        return configs.filterNotNull().reduceOrNull { acc, config -> acc.merge(config) }
    }

    /**
     * Uses the same version-then-general order as getRuleConfigs, so single-rule lookups agree
     * with the bulk map.
     */
    private fun resolveRuleConfig(ruleName: String, version: OpenApiSpecVersion): RuleConfig? =
        mergeConfigs(
            ruleSet.versionRulesFor(version)[ruleName],
            findRuleConfig(ruleSet, ruleName, version),
        )

    private fun resolveExplicitRuleConfig(ruleName: String, version: OpenApiSpecVersion): RuleConfig? =
        mergeConfigs(
            explicitRuleSet.versionRulesFor(version)[ruleName],
            findRuleConfig(explicitRuleSet, ruleName, version),
        )

    // Relative paths prefer the working directory, then the config file's directory.
    private fun resolvePath(rawPath: String): String {
        val inputPath = Path.of(rawPath)
        // Absolute paths are only normalized, for example "/a/b/../c" becomes "/a/c".
        if (inputPath.isAbsolute) return inputPath.normalize().toAbsolutePath().toString()

        val workingCandidate = workingDirectory.resolve(inputPath).normalize()
        val baseCandidate = baseDirectory.resolve(inputPath).normalize()

        return when {
            Files.exists(workingCandidate) -> workingCandidate.toAbsolutePath().toString()
            // With working directory /w and config /c/lint.yml, "spec.yaml" present only in /c
            // resolves to "/c/spec.yaml". If it exists in neither place, the /w path is returned
            // anyway.
            workingDirectory != baseDirectory && Files.exists(baseCandidate) -> baseCandidate.toAbsolutePath().toString()
            else -> workingCandidate.toAbsolutePath().toString()
        }
    }

    private fun findRuleConfig(
        ruleSet: RuleSet,
        ruleName: String,
        version: OpenApiSpecVersion,
    ): RuleConfig? {
        // The general entry is hidden when the rule does not apply to this version.
        return ruleSet.rules[ruleName].takeIf { isRuleApplicable(ruleName, version) }
    }

    private fun isRuleApplicable(ruleName: String, version: OpenApiSpecVersion): Boolean {
        // Names unknown to the registry, such as custom rules, apply to every version; registry
        // rules apply only to the versions it lists for them.
        return ruleName !in RuleRegistry.getRuleKeys() || ruleName in RuleRegistry.ruleKeysFor(version)
    }
}
