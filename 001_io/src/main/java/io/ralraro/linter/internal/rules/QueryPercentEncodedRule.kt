/*
 * Warns on each query parameter that sets allowReserved to true, reading parameters from the
 * semantic model rather than the raw syntax. The problem is located at the allowReserved key and
 * passes the entry's from value as reportOn.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class QueryPercentEncodedRule : LintRule {
    override val ruleId: String = "query-percent-encoded"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // Entries with a blank path are dropped first; the comparison allowReserved == true is
        // false for null, so a parameter that omits the field is never reported.
        context.semanticModel.parameters()
            .asSequence()
            .filter { it.path.isNotBlank() }
            .filter { it.parameter.`in` == "query" && it.parameter.allowReserved == true }
            .forEach { parameter ->
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Query parameters should keep `allowReserved` false for percent encoding.",
                    location = parameter.location.child("allowReserved"),
                    reportOn = parameter.from,
                )
            }
    }

}
