/*
 * Flags object schemas that set both an inclusive and an exclusive bound on the same side of a
 * numeric range. apply walks every schema node from the syntax model, skips non-object nodes, and
 * checks the maximum and minimum pairs separately, so one schema can raise up to two problems.
 * Each problem is placed on the exclusive keyword rather than on the schema itself.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoMixedNumberRangeConstraintsRule : LintRule {
    override val ruleId: String = "no-mixed-number-range-constraints"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.RECOMMENDED)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val schemas = context.syntaxModel.findNodesByType(OpenApiNodeKind.SCHEMA)

        for (schemaRef in schemas) {
            // A non-object schema node has no keywords to read, so it is skipped before any get
            // call.
            if (!schemaRef.node.isObject) continue
            val schema = schemaRef.node

            val maximum = schema.get("maximum")
            val exclusiveMaximum = schema.get("exclusiveMaximum")
            // Both values must be numbers: maximum 10 with exclusiveMaximum 10 is reported, but
            // maximum 10 with exclusiveMaximum true is not, because a boolean node is not a
            // number.
            if (maximum != null && maximum.isNumber && exclusiveMaximum != null && exclusiveMaximum.isNumber) {
                context.problemCollector.addProblem(
                    ruleId = ruleId,
                    severity = config.severityOf(),
                    message = "Schema should not have both `maximum` and `exclusiveMaximum`. Use one or the other.",
                    location = schemaRef.location.child("exclusiveMaximum")
                )
            }

            // The minimum side is checked independently of the maximum side, so a schema breaking
            // both pairs gets two problems.
            val minimum = schema.get("minimum")
            val exclusiveMinimum = schema.get("exclusiveMinimum")
            if (minimum != null && minimum.isNumber && exclusiveMinimum != null && exclusiveMinimum.isNumber) {
                context.problemCollector.addProblem(
                    ruleId = ruleId,
                    severity = config.severityOf(),
                    message = "Schema should not have both `minimum` and `exclusiveMinimum`. Use one or the other.",
                    location = schemaRef.location.child("exclusiveMinimum")
                )
            }
        }
    }
}
