/*
 * Adapts a legacy rule and its fixed configuration to the engine's rule interface, always
 * reporting its category as built-in.
 */
package io.ralraro.linter.internal.engine

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.ProblemCollector
import io.ralraro.linter.internal.engine.rule.LintRule as LegacyLintRule
import io.ralraro.linter.internal.licensing.RuleCategory
import io.ralraro.linter.internal.model.LintProblem
import io.ralraro.linter.internal.model.RuleConfig

internal class ConfiguredLintRule(
    private val rule: LegacyLintRule,
    private val config: RuleConfig,
) : LintRule {
    override val id: String = rule.ruleId
    override val category: RuleCategory = RuleCategory.BUILT_IN

    override fun lint(context: LintContext): List<LintProblem> {
        val collector = ProblemCollector()
        // The legacy rule writes into the context's collector, so it gets a copy holding a fresh
        // collector and its problems are returned rather than added to the shared one.
        rule.apply(context.copy(problemCollector = collector), config)
        return collector.getProblems()
    }
}
