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
class UriNamesRule : LintRule {
    override val ruleId = "uri-names"

    override val maturity = RuleMaturityLevel.gold

    override val category = LintCategory.OPERATIONS

    override val scope = LintScope.C

    override fun defaultConfig(strictness: Strictness): RuleConfig =
        configFor(strictness, Strictness.LENIENT)

    override fun apply(ctx: LintContext, config: RuleConfig) {
        // Blank segments from "//" or a trailing slash are skipped. Segments starting with "{" are
        // never checked. An operation yields one problem even if several segments fail.
        val violations = ctx.model.operations.filter { operation ->
            operation.path.removePrefix("/").split('/')
                .any { segment ->
                    segment.isNotBlank() &&
                        !segment.startsWith("{") &&
                        invalidUriSegmentRegex.matches(segment)
                }
        }

        for (operation in violations) {
            ctx.addProblem(ruleId, config, "URI path segments should start with a letter.", operation.location)
        }
    }
}
