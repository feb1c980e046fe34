/*
 * Reports an `enum` array when none of its non-null values satisfies the schema that declares it.
 * Each collected schema is resolved to its raw JSON node and skipped unless it has an array
 * `enum`, a non-empty result from `SchemaUtils.getNonNullTypes` and at least one non-null enum
 * entry. Whether each remaining value fits is left to `SchemaUtils.matchesSchema`, checked against
 * the whole schema node.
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

internal class EnumNoMatchingValuesRule : LintRule {
    override val ruleId = "enum-no-matching-values"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.SCHEMA
    override val context = LintScope.Ralraro

    override fun configFor(default: Strictness): RuleConfig = severityFor(default, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        val schemas = SchemaCollector.collectSchemas(context.semanticModel)
        for (schema in schemas) {
            val node = context.syntaxModel.resolveNode(schema.location) ?: continue
            // An `enum` that is present but not an array, such as an object, is skipped rather
            // than reported.
            val enumNode = node["enum"]?.takeIf(JsonNode::isArray) ?: continue

            val nonNullTypes = SchemaUtils.getNonNullTypes(node)
            if (nonNullTypes.isEmpty()) continue

            val enumValues = enumNode.filter { !it.isNull() }
            // An enum like `[null]` leaves this list empty, so all-null enums are skipped here and
            // are left to enum-nullability-coercion.
            if (enumValues.isEmpty()) continue

            // `any` stops at the first accepted value, so one matching entry among many mismatches
            // is enough to suppress the report.
            val hasMatchingValue = enumValues.any { SchemaUtils.matchesSchema(it, node) }
            if (hasMatchingValue) continue

            // A single problem is raised per schema, located at the `enum` array itself rather
            // than at any one element.
            reportProblem(
                context,
                ruleId,
                config,
                "No enum value matches the declared schema",
                schema.location.child("enum")
            )
        }
    }
}
