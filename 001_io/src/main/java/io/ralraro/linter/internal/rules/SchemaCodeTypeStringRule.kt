/*
 * Flags error schemas whose code property is not typed as string. Schemas come from
 * ResponseSchemaFinder.collectErrorSchemas, and only the direct code entry in each schema's
 * properties is checked.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class SchemaCodeTypeStringRule : LintRule {
        override val ruleId: String = "schema-code-type-string"
        override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
        override val category: LintCategory = LintCategory.SCHEMA
        override val context: LintScope = LintScope.C

        override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

        override fun apply(context: LintContext, config: RuleConfig) {
        ResponseSchemaFinder.collectErrorSchemas(context).forEach { component ->
            val codeSchema = component.schema.properties.orEmpty()["code"] ?: return@forEach
            // A missing type is null and so is reported too, as are integer and every other type.
            if (codeSchema.type != "string") {
                // The report points at properties/code/type under the component's location.
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Error property `code` should be string.",
                    location = component.location.child("properties").child("code").child("type"),
                )
            }
        }
    }
}
