/*
 * Reports each `page` query parameter for which PageParameterSupport.hasPositiveIntegerDefault
 * returns false. Candidates are selected by isPageName through selectQueryParameters, the same
 * path the other `page` rules use.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class PagePositiveIntRule : LintRule {
    override val ruleId: String = "page-positive-int"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val parameterEntries = PageParameterSupport.selectQueryParameters(context, PageParameterSupport::isPageName)

        // The whole entry is passed to the check rather than only its schema, and an entry is
        // reported whenever the check fails.
        for (entry in parameterEntries.filter { !PageParameterSupport.hasPositiveIntegerDefault(it) }) {
            // The location is the `schema` node as a whole, because the message covers both the
            // default and the minimum.
            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Query parameter `page` should use positive integer default and minimum >= 1.",
                location = entry.location.child("schema"),
                reportOn = entry.from
            )
        }
    }
}
