/*
 * Reports object schemas that allow additionalProperties without capping the count through
 * maxProperties. Each schema from SchemaCollector is looked up as a node through
 * OpenApiRuleHelpers.getNodeAt. A report is made only when the type includes object,
 * additionalProperties is an object or true, and maxProperties is absent.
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

internal class UnconstrainedAdditionalPropertiesRule : LintRule {
    override val ruleId = "no-unconstrained-additional-properties"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.SCHEMA
    override val context = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, ruleConfig: RuleConfig) {
        SchemaCollector
            .collect(context.semanticModel)
            .forEach forEachDesc@{ located ->
                val node = OpenApiRuleHelpers.getNodeAt(context, located.location) ?: return@forEachDesc
                // Whether the type test accepts object inside a type array depends on
                // OpenApiRuleHelpers.hasType.
                if (!OpenApiRuleHelpers.hasType(node, "object")) return@forEachDesc
                // Both tests look only at whether the key is present. Any maxProperties value,
                // even an odd one, silences the rule, and a missing additionalProperties is never
                // reported.
                if (!node.has("additionalProperties") || node.has("maxProperties")) return@forEachDesc

                // Because has() has already passed, get() yields a node here, and an explicit null
                // value becomes a null node, not a Kotlin null.
                val additionalProperties = node.get("additionalProperties") ?: return@forEachDesc
                // Examples: {"type": "string"} and true count as unconstrained, while false, null
                // or a number do not.
                val isUnconstrained =
                    additionalProperties.isObject ||
                        (additionalProperties.isBoolean && additionalProperties.asBoolean())
                if (!isUnconstrained) return@forEachDesc

                // The location names the absent maxProperties key, which is where a fix would add
                // the limit.
                context.reportProblem(
                    ruleId = ruleId,
                    config = ruleConfig,
                    message = "Object schemas with unconstrained `additionalProperties` should also define `maxProperties`.",
                    location = located.location.child("maxProperties"),
                )
            }
    }
}
