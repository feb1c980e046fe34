/*
 * Adapts a parsed configurable rule to LintRule. The node index and type map are fixed when the
 * rule is built, so every lint call hands the same inputs to RuleEvaluator and returns its
 * problems.
 */
package io.ralraro.linter.internal.assertion

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.engine.LintRule
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.licensing.RuleCategory

internal class ConfigurableRule(
    private val config: ParsedConfigurableRule,
    private val nodes: NodeIndex,
    private val ruleMap: Map<String, NodeSpec>
) : LintRule {
    override val id: String = config.ruleId
    override val category = RuleCategory.CONFIGURABLE

    override fun lint(context: LintContext): List<LintProblem> {
        return RuleEvaluator.applyRule(config, nodes, ruleMap)
    }
}
