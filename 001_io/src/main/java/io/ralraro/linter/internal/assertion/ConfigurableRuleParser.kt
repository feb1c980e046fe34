/*
 * Picks, from a map of rule configs, the ones that define a configurable rule and silently drops
 * the rest.
 */
package io.ralraro.linter.internal.assertion

import io.ralraro.linter.internal.model.RuleConfig

object ConfigurableRuleParser {
    fun collectRules(ruleConfigs: Map<String, RuleConfig>): List<ConfigurableRuleDefinition> {
        return ruleConfigs.mapNotNull { (ruleId, ruleConfig) -> parseRule(ruleId, ruleConfig) }
    }

    private fun parseRule(ruleId: String, ruleConfig: RuleConfig): ConfigurableRuleDefinition? {
        if (ruleConfig !is RuleConfig.Detailed) return null
        // A config qualifies only if it is Detailed and its options hold both "on" and "must";
        // options with only "on" yield null, so mapNotNull drops that rule.
        if (!ruleConfig.options.containsKey("on") || !ruleConfig.options.containsKey("must")) return null

        return ConfigurableRuleDefinition(ruleId, ruleConfig)
    }
}
