/*
 * Reports every path-item node whose key contains a question mark, because query items belong in
 * parameters declared with `in: query`.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class PathNoQueryInPathRule : LintRule {
    override val ruleId: String = "path-not-include-query"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)

    override fun apply(context: LintContext, config: RuleConfig) {
        context.syntaxModel.findNodesByType(OpenApiNodeKind.PATH_ITEM).forEach { entry ->
            if (entry.key?.contains("?") != true) return@forEach
            // Each offending path yields one report, however many question marks or query items it
            // contains.
            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Don't put query string items in the path, they belong in parameters with `in: query`.",
                location = entry.location
            )
        }
    }
}
