/*
 * Reports when the GET response schema found for a path ending in /health/info has no `checks`
 * entry among its properties. The lookup goes through ResponseSchemaFinder, and a missing entry is
 * pointed at where `checks` would sit under `properties`.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class HealthInfoChecksRule : LintRule {
    override val ruleId: String = "health-schema-checks"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // Returns quietly when no matching GET operation, 2xx response or schema on the first
        // media type exists, so this check only fires once a schema is found.
        val (schema, location) = ResponseSchemaFinder.findGetResponseSchema(context, "/health/info") ?: return
        // Only the key is tested, so a `checks` entry passes whatever schema it maps to; a null
        // `properties` map counts as empty.
        if ("checks" in schema.properties.orEmpty()) {
            return
        }

        reportProblem(
            context,
            ruleId,
            config,
            "Health info schema should define `checks`.",
            location.child("properties").child("checks"),
            resolveLocation = false,
        )
    }
}
