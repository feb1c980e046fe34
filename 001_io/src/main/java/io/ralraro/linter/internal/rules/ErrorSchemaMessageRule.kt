/*
 * Checks that each error response's schema declares a message property, using the same flow as the
 * code check. collectErrorResponses supplies the responses, toSchemaRef turns each one into a
 * schema with a location, and a missing key is reported at properties.message.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class ErrorSchemaMessageRule: LintRule {
    override val ruleId: String = "error-schema-message"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        collectErrorResponses(lintContext).forEach { responseRef ->
            val schemaRef = toSchemaRef(responseRef.response, responseRef.location) ?: return@forEach
            val properties = schemaRef.schema.properties ?: emptyMap()
            // Only the key's presence is checked, not its type or whether it is required, and a
            // null properties map counts as missing.
            if (!properties.containsKey("message")) {
                lintContext.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Error schemas should define `message`.",
                    location = schemaRef.location.child("properties").child("message"),
                )
            }
        }
    }
}
