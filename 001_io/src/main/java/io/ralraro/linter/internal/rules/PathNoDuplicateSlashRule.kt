/*
 * Reports every path-item node whose key contains a doubled slash, at that node's location.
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

internal class PathNoDuplicateSlashRule : LintRule {
    override val ruleId: String = "path-no-duplicate-slash"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        context.syntaxModel.findNodesByType(OpenApiNodeKind.PATH_ITEM).forEach { entry ->
            val path = entry.key ?: return@forEach
            // This is a plain substring test, so "/a///b" produces one report, not one per extra
            // slash.
            if ("//" in path) {
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "`$path` should not contain duplicate slashes.",
                    location = entry.location
                )
            }
        }
    }
}
