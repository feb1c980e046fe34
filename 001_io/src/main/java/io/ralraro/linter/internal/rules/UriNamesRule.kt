/*
 * Reports every operation whose path has a literal segment that does not start with a letter.
 * apply filters the syntax model's operations, splitting each path after removing one leading
 * slash. It reports each matching operation once at its location, so several operations on one
 * path each get a problem.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

/**
 * Rule: uri-names
 * Description: URI path segments should start with a letter.
 */
internal class UriNamesRule : LintRule {
    override val ruleId = "uri-names"

    override val maturity = RuleMaturityLevel.gold

    override val category = LintCategory.OPERATIONS

    override val context = LintScope.C

    // A segment that does not start with a letter, e.g. "1users" or "_items".
    private val invalidUriSegmentRegex = Regex("^[^A-Za-z].*")

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.LENIENT)

    override fun apply(ctx: LintContext, config: RuleConfig) {
        val violations = ctx.syntaxModel.getOperations().filter { operation ->
            operation.path.removePrefix("/").split('/')
                .any { segment ->
                    segment.isNotBlank() &&
                        !segment.startsWith("{") &&
                        invalidUriSegmentRegex.matches(segment)
                }
        }

        for (operation in violations) {
            ctx.reportProblem(ruleId, config, "URI path segments should start with a letter.", operation.location)
        }
    }
}
