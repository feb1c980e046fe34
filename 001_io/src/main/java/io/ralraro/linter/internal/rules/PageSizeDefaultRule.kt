/*
 * Reports each `page_size` query parameter whose schema has no default value. Candidates come from
 * PageParameterSupport.selectQueryParameters, filtered by isPageSizeName. Each problem carries the
 * entry's own location and its `from` value.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class PageSizeDefaultRule : LintRule {
    override val ruleId: String = "page-size-default"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val parameterEntries = PageParameterSupport.selectQueryParameters(context, PageParameterSupport::isPageSizeName)

        // A parameter with no schema at all also counts as missing a default, because the safe
        // call yields null.
        for (entry in parameterEntries.filter { it.parameter.schema?.default == null }) {
            // The location names `schema/default`, the spot where the missing value belongs,
            // rather than the parameter as a whole.
            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Query parameter `page_size` should define a default value.",
                location = entry.location.child("schema").child("default"),
                reportOn = entry.from
            )
        }
    }
}
