/*
 * Reports object schemas that forbid extra properties but require more properties than they
 * declare, which no instance could satisfy. A schema is checked only when it is an object type,
 * `additionalProperties` is the literal `false` and `minProperties` is numeric. The count of
 * `properties` entries is then compared with `minProperties`, and the problem is reported at the
 * `minProperties` keyword.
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

internal class ImpossibleObjectCardinalityRule : LintRule {
    override val ruleId = "impossible-object-cardinality"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.SCHEMA
    override val context = LintScope.Ralraro

    override fun configFor(default: Strictness): RuleConfig = severityFor(default, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        val schemas = SchemaCollector.collectSchemas(context.semanticModel)
        for (schema in schemas) {
            val node = context.syntaxModel.resolveNode(schema.location) ?: continue
            if (!SchemaUtils.hasType(node, "object")) continue
            // `path` yields a missing node when the key is absent, which fails `isBoolean`. The
            // same happens for a schema-valued `additionalProperties`, and a literal `true` is
            // also skipped, so only an explicit `false` proceeds.
            if (!node.path("additionalProperties").isBoolean || node.path("additionalProperties").asBoolean(true)) continue

            // An absent or non-numeric `minProperties` skips the schema, and Jackson's `asInt`
            // cuts a fractional value such as 2.5 down to 2.
            val minProperties = node.path("minProperties").takeIf { it.isNumber }?.asInt() ?: continue
            // A missing or non-object `properties` counts as zero declared properties.
            val declaredProperties = node.path("properties").takeIf(JsonNode::isObject)?.size() ?: 0

            // For example, `minProperties: 3` with properties `a` and `b` gives 3 > 2 and is
            // reported. Equality, such as 2 and 2, passes.
            if (minProperties > declaredProperties) {
                reportProblem(
                    context,
                    ruleId,
                    config,
                    "Object requires at least $minProperties properties but only $declaredProperties declared properties are allowed when additionalProperties is false",
                    schema.location.child("minProperties")
                )
            }
        }
    }
}
