/*
 * Reports when the GET response schema for a path ending in /health lacks a `status` property.
 * ResponseSchemaFinder finds the schema, and the problem is placed at the `properties`/`status`
 * pointer beneath it.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class HealthStatusRule : LintRule {
    override val ruleId: String = "health-schema-status"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // Only the first GET operation that matches is checked, and the rule exits without a
        // report if it has no 2xx response with a schema.
        val (schema, location) = ResponseSchemaFinder.findGetResponseSchema(context, "/health") ?: return
        // Presence of the key is enough; the property's own schema is not inspected.
        if ("status" in schema.properties.orEmpty()) {
            return
        }

        // The location names the absent `status` child, so it refers to a node the document does
        // not contain.
        reportProblem(
            context,
            ruleId,
            config,
            "Health schema should define `status`.",
            location.child("properties").child("status"),
            resolveLocation = false,
        )
    }
}
