package io.ralraro.linter.internal.config

import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleSet
import io.ralraro.linter.internal.rules.registry.RuleRegistry

/**
 * Shared preset [RuleSet] instances for each [Strictness] level.
 */
internal object RuleSets {
    /**
     * Builds a [RuleSet] from [RuleRegistry] for the given [strictness] level.
     *
     * Common rules are included with their strictness-adjusted config.
     * Level-specific rules that are not already common have their config adjusted for the given [strictness].
     */
    private fun buildRuleSet(strictness: Strictness): RuleSet {
        val commonRuleConfigs = linkedMapOf<String, RuleConfig>()
        // Every level gets a map, even one with no rules. Linked maps keep registry order.
        val levelRuleConfigs =
            OpenApiSpecVersion.entries.associateWithTo(mutableMapOf()) { linkedMapOf<String, RuleConfig>() }

        RuleRegistry.commonRules.forEach { rule ->
            putRuleConfig(strictness, rule, commonRuleConfigs)
        }

        val commonRuleIds = commonRuleConfigs.keys
        // Rules for every level are configured with the requested strictness, not their own level.
        // A rule listed under several levels lands in each of their maps.
        OpenApiSpecVersion.entries.forEach { level ->
            RuleRegistry.rulesFor(level)
                .filter { it.ruleId !in commonRuleIds }
                .forEach { rule ->
                    putRuleConfig(strictness, rule, levelRuleConfigs.getValue(level))
                }
        }

        // The first constructor parameter is left at its default.
        return RuleSet(rules = commonRuleConfigs, versionedRules = levelRuleConfigs)
    }

    private fun putRuleConfig(
        strictness: Strictness,
        rule: LintRule,
        target: MutableMap<String, RuleConfig>,
    ) {
        // Maturity and category always come from the rule itself, whatever configFor returns. A
        // repeated ruleId overwrites the earlier entry.
        target[rule.ruleId] = rule.configFor(strictness).let { config ->
            when (config) {
                is RuleConfig.Detailed ->
                    config.copy(
                        maturity = rule.maturity,
                        type = rule.category.toString(),
                    )

                is RuleConfig.SeverityOnly ->
                    config.copy(
                        maturity = rule.maturity,
                        type = rule.category.toString(),
                    )
            }
        }
    }

    val starter: RuleSet by lazy { buildRuleSet(Strictness.STARTER) }
    val lenient: RuleSet by lazy { buildRuleSet(Strictness.LENIENT) }
    val recommended: RuleSet by lazy { buildRuleSet(Strictness.RECOMMENDED) }
    val strict: RuleSet by lazy { buildRuleSet(Strictness.STRICT) }
    val complete: RuleSet by lazy { buildRuleSet(Strictness.COMPLETE) }

    /**
     * Building this map reads all five presets, so every lazy below is forced as soon as this
     * object is first used.
     */
    val ruleSetsByName: Map<String, RuleSet> =
        mapOf(
            "starter" to starter,
            "lenient" to lenient,
            "recommended" to recommended,
            "strict" to strict,
            "complete" to complete,
        )
}
