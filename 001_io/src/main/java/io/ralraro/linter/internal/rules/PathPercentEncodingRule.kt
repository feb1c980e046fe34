/*
 * Reports every path parameter that sets `allowReserved` to true, as its message says such values
 * should be percent-encoded. Parameters from the semantic model pass three filters in a lazy
 * sequence: a non-blank path, `in` equal to "path", and `allowReserved` set to true. Each
 * parameter that remains yields one problem at its `allowReserved` field.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class PathPercentEncodingRule : LintRule {
    override val ruleId = "path-percent-encoded"
    override val maturity = RuleMaturityLevel.gold
    override val category = LintCategory.OPERATIONS
    override val context = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        context.semanticModel.parameters()
            .asSequence()
            .filter { it.path.isNotBlank() }
            .filter { it.parameter.`in` == "path" }
            .filter { it.parameter.allowReserved == true }
            .forEach { parameter ->
                context.reportProblem(
                    ruleId,
                    config,
                    "Path parameters should keep `allowReserved` false for percent encoding.",
                    parameter.location.child("allowReserved"),
                    reportOn = parameter.from,
                )
            }
    }
}
