/*
 * Reports each page-size query parameter whose schema fails hasPositiveIntegerDefault. The problem
 * is placed at the parameter's `schema` child, with the entry's `from` value passed as reportOn.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class PageSizePositiveIntRule : LintRule {
    override val ruleId: String = "page-size-positive-int"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.C
    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(data: LintContext, config: RuleConfig) {
        // The name test, the schema test and the removal of duplicates by source and pointer all
        // come from PageParameterSupport.kt. Each parameter location is therefore reported at most
        // once per run.
        selectQueryParameters(data, ::isPageSizeName)
            .filterNot(::hasPositiveIntegerDefault)
            .forEach { parameter ->
                data.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Query parameter `page_size` should use positive integer default and minimum >= 1.",
                    location = parameter.location.child("schema"),
                    reportOn = parameter.from
                )
            }
    }
}
