/*
 * Checks each property name directly under a component schema against camelCasePattern and reports
 * every name that fails, pointing at the property's key. The name is the last segment of the
 * property's pointer, obtained through getLastPointerSegment.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class JsonPropertyNamesRule : LintRule {
    override val ruleId: String = "json-property-names"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT)
    }

    override fun apply(
        lintContext: LintContext,
        config: RuleConfig
    ) {
        for (propertyLocation in getSchemaPropertyLocations(lintContext)) {
            // Only six-part property pointers reach here, so the last segment is the property
            // name: createdAt from #/components/schemas/Order/properties/createdAt.
            val propertyName = getLastPointerSegment(propertyLocation.location)
            // For example, userId passes, user_id fails on the underscore, and UserId fails
            // because the first character must be a lowercase letter.
            if (!camelCasePattern.matches(propertyName)) {
                reportProblem(
                    context = lintContext,
                    ruleId = ruleId,
                    config = config,
                    message = "JSON property names should use camelCase.",
                    location = propertyLocation.location.key()
                )
            }
        }
    }
}
