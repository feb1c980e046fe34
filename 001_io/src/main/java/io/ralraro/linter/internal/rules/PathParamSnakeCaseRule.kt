/*
 * Checks that path parameters listed by the semantic model have snake_case names. Parameters are
 * narrowed to those with a non-blank path and `in` equal to "path", then de-duplicated by source
 * reference plus JSON pointer. Each parameter whose name fails the pattern from
 * getSnakeCasePattern is reported at its `name` field, with `reportOn` taken from the parameter's
 * `from`.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class PathParamSnakeCaseRule : LintRule {
    override val ruleId = "path-parameters-snake-case"
    override val maturity = RuleMaturityLevel.gold
    override val category = LintCategory.PARAMETERS
    override val context = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        context.semanticModel.parameters()
            .filter { it.path.isNotBlank() && it.parameter.`in` == "path" }
            // the same parameter can be reached from several operations; report it once per location
            .distinctBy { "${it.location.source.absoluteRef}#${it.location.pointer}" }
            .forEach { parameter ->
                val name = parameter.parameter.name.orEmpty()
                if (!name.matches(getSnakeCasePattern())) {
                    context.reportProblem(
                        ruleId,
                        config,
                        "Path parameter names should use snake_case.",
                        parameter.location.child("name"),
                        reportOn = parameter.from,
                    )
                }
            }
    }

    /**
     * The name must start with a lowercase letter, followed by underscore-led groups of lowercase
     * letters or digits: "order_id" and "v2_item" pass, while "orderId", "_id" and "order__id"
     * fail.
     */
    private fun getSnakeCasePattern(): Regex = Regex("^([a-z][a-z0-9]*)(_[a-z0-9]+)*$")
}
