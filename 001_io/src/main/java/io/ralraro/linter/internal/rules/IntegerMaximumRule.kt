/*
 * Flags each top-level component schema and each direct schema property whose type is integer or
 * number but which sets no maximum. Candidates come from getSchemaLocations, and each finding goes
 * through reportProblem with the config that configFor chose for the current strictness.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class IntegerMaximumRule : LintRule {
    override val ruleId: String = "integer-schema-must-define-maximum"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(
        lintContext: LintContext,
        config: RuleConfig
    ) {
        for (locatedSchema in getSchemaLocations(lintContext)) {
            val type = locatedSchema.schema.type
            // A schema whose type is null or any other value, such as string, is skipped. Number
            // is checked too, even though the rule id names only integers.
            if ((type == "integer" || type == "number") && locatedSchema.schema.maximum == null) {
                // The location is the child maximum key, which the schema lacks, so the report
                // points where the bound should be added.
                reportProblem(
                    context = lintContext,
                    ruleId = ruleId,
                    config = config,
                    message = "Numeric schemas should define `maximum`.",
                    location = locatedSchema.location.child("maximum")
                )
            }
        }
    }
}
