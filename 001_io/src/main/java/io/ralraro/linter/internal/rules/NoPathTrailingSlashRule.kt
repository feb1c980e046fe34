/*
 * Reports path keys that end in a slash. Every PATH_ITEM node from the syntax model is visited.
 * Nodes without a key are skipped. A key longer than one character that ends in "/" yields one
 * problem at the path item's location through context.reportProblem.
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

internal class NoPathTrailingSlashRule : LintRule {
    override val ruleId = "no-path-trailing-slash"
    override val maturity = RuleMaturityLevel.baseline
    override val category = LintCategory.OPERATIONS
    override val context = LintScope.R
    override fun configFor(strictness: Strictness) =
        severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)

    override fun apply(context: LintContext, config: RuleConfig) {
        context.syntaxModel.findNodesByType(OpenApiNodeKind.PATH_ITEM).forEach { indexed ->
            val path = indexed.key ?: return@forEach
            // The length check exempts the root path: "/users/" is reported, while "/" and
            // "/users" are not.
            if (path.length > 1 && path.endsWith("/")) {
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "`$path` should not have a trailing slash.",
                    location = indexed.location
                )
            }
        }
    }
}
