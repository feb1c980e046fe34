/*
 * Reports object schemas whose `additionalProperties` entry is the literal `true`. The schemas
 * come from the semantic model. The check reads the raw syntax node at each schema's location,
 * which lets it tell an explicit boolean apart from an absent key or a schema-valued entry; both
 * of those pass.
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

internal class AdditionalPropertiesFalseRule : LintRule {
    override val ruleId: String = "additional-properties-false"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.C

    /**
     * Severity comes from severityFor with the COMPLETE and LENIENT levels, the same pair the page
     * rules pass.
     */
    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val schemas = SchemaCollector.collectSchemas(context.semanticModel)

        for (located in schemas) {
            // Only a type equal to the string "object" is checked; any other value, including
            // null, skips the schema.
            if (located.schema.type != "object") {
                continue
            }

            val schemaNode = context.syntaxModel.resolveNode(located.location) ?: continue
            val additionalProperties = schemaNode["additionalProperties"] ?: continue
            // For example, `true` is reported, while `false` or `{ "type": "string" }` is not,
            // because the latter is not a boolean node.
            if (!additionalProperties.isBoolean || !additionalProperties.asBoolean()) {
                continue
            }

            // The problem points at the `additionalProperties` child rather than at the schema
            // itself.
            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Object schemas with `additionalProperties` should set it to false.",
                location = located.location.child("additionalProperties")
            )
        }
    }
}
