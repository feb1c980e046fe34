/*
 * Reports each path whose literal segments repeat a name, ignoring case. For every path in the
 * syntax model it strips outer slashes, splits on '/', drops blank and `{...}` template segments,
 * lowercases the rest, and reports once at the path's location if any name occurs twice.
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
 * Rule: ui-name-duplicates
 * Description: URI segments should not have repeated names.
 */
internal class UiNameDuplicatesRule : LintRule {
    override val ruleId = "ui-name-duplicates"

    override val maturity = RuleMaturityLevel.gold

    override val category = LintCategory.METADATA

    override val context = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(ctx: LintContext, config: RuleConfig) {
        for (path in ctx.syntaxModel.getPaths()) {
            // A fresh set for each path, so the same name in different paths is not reported.
            val seen = mutableSetOf<String>()

            val segments = path.path
                .trim('/')
                .split('/')
                .filter { seg ->
                    seg.isNotBlank() && !(seg.startsWith("{") && seg.endsWith("}"))
                }
                .map { it.lowercase() }

            // add returns false for a name already seen, and any stops at that first repeat; e.g.
            // "/users/{id}/Users" gives [users, users] and is reported.
            val hasDuplicate = segments.any { seg -> !seen.add(seg) }

            if (hasDuplicate) {
                val msg = "Path `${path.path}` should not repeat URI names."
                ctx.reportProblem(ruleId, config, msg, path.location)
            }
        }
    }
}
