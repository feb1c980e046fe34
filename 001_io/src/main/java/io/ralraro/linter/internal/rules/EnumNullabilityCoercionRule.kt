/*
 * Checks that null entries in an `enum` agree with whether `SchemaUtils.isNullable` treats the
 * schema as nullable. Each schema with an array `enum` goes through up to three checks in order. A
 * non-empty enum of only nulls on a non-nullable schema is reported first and ends that schema's
 * checks. Otherwise a nullable schema without null, or a non-nullable schema with null, is
 * reported. The first case points at the `enum` array and the last at the first null element.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.engine.tree.SchemaUtils
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class EnumNullabilityCoercionRule : LintRule {
    override val ruleId = "enum-nullability-coercion"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.SCHEMA
    override val context = LintScope.Ralraro

    override fun configFor(default: Strictness): RuleConfig = severityFor(default, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        val schemas = SchemaCollector.collectSchemas(context.semanticModel)
        for (schema in schemas) {
            val node = context.syntaxModel.resolveNode(schema.location) ?: continue
            val enumNode = node["enum"]?.takeIf(JsonNode::isArray) ?: continue

            // This is -1 when the enum holds no null, and the value drives both of the later
            // checks.
            val nullableIndex = enumNode.indexOfFirst(JsonNode::isNull)
            val nullable = SchemaUtils.isNullable(node)

            // The size guard is needed because `all` on an empty array is true, so `enum: []`
            // would otherwise be reported as all-null.
            if (!nullable && enumNode.size() > 0 && enumNode.all(JsonNode::isNull)) {
                reportProblem(
                    context,
                    ruleId,
                    config,
                    "Only nullable enums can contain null",
                    schema.location.child("enum")
                )
                // Skipping ahead stops the third check from reporting the same all-null enum a
                // second time at its first null index.
                continue
            }

            // For example, `["a", "b"]` on a nullable schema is reported at the `enum` array.
            if (nullable && nullableIndex == -1) {
                reportProblem(
                    context,
                    ruleId,
                    config,
                    "Enum values must contain null if the enum is marked nullable",
                    schema.location.child("enum")
                )
            }

            // For `["a", null, "b", null]` on a non-nullable schema, only index 1 is reported at
            // `enum/1`, and the second null is never flagged.
            if (!nullable && nullableIndex != -1) {
                reportProblem(
                    context,
                    ruleId,
                    config,
                    "Enum values cannot contain null if the enum is not nullable",
                    schema.location.child("enum").child(nullableIndex)
                )
            }
        }
    }
}
