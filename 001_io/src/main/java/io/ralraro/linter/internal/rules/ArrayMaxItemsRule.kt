/*
 * Reports every collected schema that OpenApiRuleHelpers.hasType reports as an array but that has
 * no maxItems key. The problem is placed at the schema's maxItems location.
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

internal class ArrayMaxItemsRule : LintRule {
    override val ruleId = "array-max-items"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.SCHEMA
    override val context = LintScope.Ralraro

    override fun configFor(strictness: Strictness) =
        severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        SchemaCollector.collect(context.semanticModel)
            .forEach { schema ->
                val schemaNode = OpenApiRuleHelpers.getNodeAt(context, schema.location) ?: return@forEach
                // Only the key's presence is checked, so any value under maxItems, even a
                // non-number, passes.
                if (OpenApiRuleHelpers.hasType(schemaNode, "array") && !schemaNode.has("maxItems")) {
                    context.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "Array schemas should define `maxItems`.",
                        location = schema.location.child("maxItems")
                    )
                }
            }
    }
}
