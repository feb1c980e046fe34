/*
 * Pairs a rule id with the detailed config that defines it.
 */
package io.ralraro.linter.internal.assertion

import io.ralraro.linter.internal.model.RuleConfig

data class ConfigurableRuleDefinition(
    val ruleId: String,
    val ruleConfig: RuleConfig.Detailed,
)
