/*
 * Flags integer schemas that lack either a lower or an upper bound. Nodes are resolved and
 * type-checked through `OpenApiRuleHelpers` rather than `SchemaUtils`.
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

internal class IntegerBoundsRequiredRule : LintRule {
    override val ruleId = "integer-bounds-required"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.SCHEMA
    override val context = LintScope.Ralraro

    override fun configFor(default: Strictness): RuleConfig = severityFor(default, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        val schemas = SchemaCollector.collectSchemas(context.semanticModel)
        for (schema in schemas) {
            val node = OpenApiRuleHelpers.getNodeAt(context, schema.location) ?: continue
            if (!OpenApiRuleHelpers.hasType(node, "integer")) continue

            // Only the presence of a key is tested, not its value, so `"minimum": null` still
            // counts as a lower bound.
            val hasLowerBound = node.has("minimum") || node.has("exclusiveMinimum")
            val hasUpperBound = node.has("maximum") || node.has("exclusiveMaximum")
            // Either keyword satisfies each side, so `minimum` with `exclusiveMaximum` passes,
            // while `minimum` alone is reported.
            if (hasLowerBound && hasUpperBound) continue

            // One problem is raised at the schema's own location, whether one bound or both are
            // missing.
            reportProblem(
                context,
                ruleId,
                config,
                "Integer schemas should define lower and upper bounds using `minimum`/`maximum` or `exclusiveMinimum`/`exclusiveMaximum`.",
                schema.location
            )
        }
    }
}
