/*
 * For each collected schema, this rule resolves the raw node and, when both maxLength and
 * minLength are numbers, reports at the maxLength child if maxLength is smaller than minLength.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class InvalidMaxLengthRule : LintRule {
    override val ruleId: String = "invalid-max-length"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(ctx: LintContext, config: RuleConfig) {
        SchemaCollector.collect(ctx.semanticModel).forEach { schema ->
            val node = ctx.syntaxModel.resolveNode(schema.location) ?: return@forEach
            // path() yields a missing node instead of null, so an absent or non-numeric value
            // fails isNumber and the schema is skipped. asLong() truncates fractions, so 2.9 is
            // compared as 2.
            val maxLength = node.path("maxLength").takeIf { it.isNumber }?.asLong() ?: return@forEach
            val minLength = node.path("minLength").takeIf { it.isNumber }?.asLong() ?: return@forEach

            // Equal values pass. For example, maxLength 3 with minLength 5 reports "maxLength 3
            // cannot be less than minLength 5".
            if (maxLength >= minLength) return@forEach
            reportProblem(
                context = ctx,
                ruleId = ruleId,
                config = config,
                message = "maxLength $maxLength cannot be less than minLength $minLength",
                location = schema.location.child("maxLength")
            )
        }
    }
}
