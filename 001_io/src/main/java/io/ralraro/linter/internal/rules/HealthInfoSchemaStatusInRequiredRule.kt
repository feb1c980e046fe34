/*
 * Requires the response schema of GET /health/info to list status among its required properties,
 * and reports at the schema's required member when it does not. The schema is located through
 * ResponseSchemaFinder.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class HealthInfoSchemaStatusInRequiredRule : LintRule {
    override val ruleId: String = "health-info-schema-status-in-required"
    override val category = LintCategory.SCHEMA
    override val context: LintScope = LintScope.C
    override val maturity = RuleMaturityLevel.gold

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // When no response schema is found for this path, nothing is reported.
        val infoResponse = ResponseSchemaFinder.findGetResponseSchema(context, "/health/info") ?: return
        // A schema without a required list is treated as having an empty one, so it is flagged.
        val required = infoResponse.schema.required ?: emptyList()
        if ("status" in required) return
        reportProblem(context, ruleId, config,
            "Health info schema should require `status`.",
            location = infoResponse.location.child("required")
        )
    }
}
