/*
 * Reports each non-null `enum` value that `SchemaUtils.matchesSchema` rejects against its
 * declaring schema. It does so only when the schema has non-null types and at least one non-null
 * value does match. An enum where no value matches is not reported here, which leaves that case to
 * enum-no-matching-values. Each mismatch gets its own problem at that element's index.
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

internal class EnumValueSchemaMismatchRule : LintRule {
    override val ruleId = "enum-value-schema-mismatch"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.SCHEMA
    override val context = LintScope.Ralraro

    override fun configFor(default: Strictness): RuleConfig = severityFor(default, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        val schemas = SchemaCollector.collectSchemas(context.semanticModel)
        for (schema in schemas) {
            val node = context.syntaxModel.resolveNode(schema.location) ?: continue
            val enumNode = node["enum"]?.takeIf(JsonNode::isArray) ?: continue

            val nonNullTypes = SchemaUtils.getNonNullTypes(node)
            // A schema with no non-null types is never checked, so its enum values are not
            // compared at all.
            if (nonNullTypes.isNotEmpty()) {
                val enumValues = enumNode.filter { !it.isNull }
                // This gate requires at least one non-null value to fit the whole schema before
                // any single value is reported.
                val hasAnyEnumMatchingFullSchema = enumValues.isNotEmpty() && enumValues.any { SchemaUtils.matchesSchema(it, node) }
                if (hasAnyEnumMatchingFullSchema) {
                    // The loop walks the original array rather than the filtered list, so indexes
                    // keep their positions; in `[null, "a", 5]`, a rejected `5` is reported at
                    // `enum/2`.
                    enumNode.forEachIndexed { index, enumValue ->
                        if (enumValue.isNull) return@forEachIndexed
                        if (SchemaUtils.matchesSchema(enumValue, node)) return@forEachIndexed
                        // The value is interpolated through the JsonNode's string form, so a
                        // string value appears with its JSON quotes in the message.
                        reportProblem(
                            context,
                            ruleId,
                            config,
                            "Enum value $enumValue does not match the declared enum schema",
                            schema.location.child("enum").child(index)
                        )
                    }
                }
            }
        }
    }
}
