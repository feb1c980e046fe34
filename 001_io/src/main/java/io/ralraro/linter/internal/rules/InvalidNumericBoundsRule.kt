package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class InvalidNumericBoundsRule : LintRule {
    override val ruleId: String = "invalid-numeric-bounds"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(ctx: LintContext, config: RuleConfig) {
        SchemaCollector.collect(ctx.semanticModel).forEach { schema ->
            val node = ctx.syntaxModel.resolveNode(schema.location) ?: return@forEach
            // Both a lower and an upper bound must exist before they can be compared.
            val lower = lowerBound(node) ?: return@forEach
            val upper = upperBound(node) ?: return@forEach
            // Both sides are compared after the exclusive shift, and the message shows the shifted
            // values. For example, in an integer schema exclusiveMinimum 5 becomes 6 and exclusiveMaximum 6 becomes 5.
            // This gives "exclusiveMaximum 5 cannot be less than exclusiveMinimum 6".
            if (upper.value >= lower.value) return@forEach

            reportProblem(
                context = ctx,
                ruleId = ruleId,
                config = config,
                message = "${upper.name} ${upper.value.formatBound()} cannot be less than ${lower.name} ${lower.value.formatBound()}",
                location = schema.location.child(upper.name)
            )
        }
    }

    // Exclusive bounds (numeric or boolean form) are shifted to compare them as inclusive values:
    // by one in integer schemas, otherwise to the adjacent representable double.
    private fun lowerBound(node: JsonNode): NumericBound? {
        val exclusiveMinimum = node.get("exclusiveMinimum")
        // The numeric exclusive form takes precedence over minimum.
        if (exclusiveMinimum != null && exclusiveMinimum.isNumber) {
            return NumericBound("exclusiveMinimum", shiftUp(node, exclusiveMinimum.asDouble()))
        }

        // In the boolean form, a true flag shifts minimum itself. For example, in an integer schema
        // minimum 5 becomes 6. A missing flag reads as false.
        if (node.path("exclusiveMinimum").asBoolean(false) && node.path("minimum").isNumber) {
            return NumericBound("minimum", shiftUp(node, node.path("minimum").asDouble()))
        }

        val minimum = node.get("minimum")
        if (minimum != null && minimum.isNumber) {
            return NumericBound("minimum", minimum.asDouble())
        }

        return null
    }

    private fun upperBound(node: JsonNode): NumericBound? {
        val exclusiveMaximum = node.get("exclusiveMaximum")
        if (exclusiveMaximum != null && exclusiveMaximum.isNumber) {
            return NumericBound("exclusiveMaximum", shiftDown(node, exclusiveMaximum.asDouble()))
        }

        if (node.path("exclusiveMaximum").asBoolean(false) && node.path("maximum").isNumber) {
            return NumericBound("maximum", shiftDown(node, node.path("maximum").asDouble()))
        }

        val maximum = node.get("maximum")
        if (maximum != null && maximum.isNumber) {
            return NumericBound("maximum", maximum.asDouble())
        }

        return null
    }

    private fun shiftUp(node: JsonNode, value: Double): Double =
        if (node.path("type").asText() == "integer") value + 1 else Math.nextUp(value)

    private fun shiftDown(node: JsonNode, value: Double): Double =
        if (node.path("type").asText() == "integer") value - 1 else Math.nextDown(value)

    /**
     * Whole values drop the fraction, so 6.0 prints as "6" and 2.5 stays "2.5".
     */
    private fun Double.formatBound(): String {
        return if (this % 1.0 == 0.0) "${toLong()}" else toString()
    }

    /**
     * The name is the keyword reported, and it is used in both the message and the location.
     */
    private data class NumericBound(val name: String, val value: Double)
}
