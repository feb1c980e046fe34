/*
 * Flags error schemas whose message property has a type other than string. Schemas come from
 * ResponseSchemaFinder.collectErrorSchemas, and only the direct message entry in properties is
 * looked at.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class SchemaMessageTypeStringRule : LintRule {
    override val ruleId: String = "schema-message-type-string"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        ResponseSchemaFinder.collectErrorSchemas(context).forEach { component ->
            val messageSchema = component.schema.properties.orEmpty()["message"] ?: return@forEach
            // A null type counts as not string, so an untyped message property is reported as
            // well.
            if (messageSchema.type != "string") {
                // The location ends at properties/message/type below the component.
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Error property `message` should be string.",
                    location = component.location.child("properties").child("message").child("type"),
                )
            }
        }
    }
}
