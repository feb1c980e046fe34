/*
 * Reports each `page_size` query parameter that is marked as required. Entries come from
 * PageParameterSupport.selectQueryParameters, filtered by isPageSizeName. Each problem carries the
 * entry's location and its `from` value.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class PageSizeOptionalRule : LintRule {
    override val ruleId: String = "page-size-optional"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val parameterEntries = PageParameterSupport.selectQueryParameters(context, PageParameterSupport::isPageSizeName)

        // Only an explicit `true` is reported; both `false` and an absent `required` (null) pass.
        for (entry in parameterEntries.filter { it.parameter.required == true }) {
            // The problem points at the parameter's `required` key, where the value would be
            // changed.
            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Query parameter `page_size` should be optional.",
                location = entry.location.child("required"),
                reportOn = entry.from
            )
        }
    }
}
