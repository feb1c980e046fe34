/*
 * Flags example objects that set both `value` and `externalValue`. Example nodes come from the
 * syntax model, and non-objects are skipped. A problem is reported at the `value` field, with the
 * example's referencedFrom as reportOn, so it can surface where the example is referenced.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoExampleValueAndExternalValueRule : LintRule {
    override val ruleId: String = "no-example-value-and-externalValue"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.EXAMPLES
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        // LENIENT and STARTER are passed to severityFor, beside the given strictness.
        return severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)
    }

    override fun apply(ctx: LintContext, config: RuleConfig) {
        ctx.syntaxModel.findNodesByType(OpenApiNodeKind.EXAMPLE).forEach { specification ->
            val node = specification.node
            if (!node.isObject) return@forEach

            val hasValue = node.has("value")
            val hasExternalValue = node.has("externalValue")
            // Either field alone, or neither, passes. Jackson's has checks only for the key, so an
            // explicit `value: null` still counts as present and, with `externalValue`, is
            // reported.
            if (!hasValue || !hasExternalValue) return@forEach

            ctx.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Example object can have either `value` or `externalValue` fields.",
                location = specification.location.child("value"),
                reportOn = specification.referencedFrom,
            )
        }
    }
}
