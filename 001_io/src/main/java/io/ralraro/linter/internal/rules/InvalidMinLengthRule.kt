/*
 * For each collected schema whose type is or includes "string", this rule compares a numeric
 * minLength with the limit from defaultMinLength and reports at the minLength child when it falls
 * below. Schemas without a numeric minLength, or without a string type, are skipped before any
 * comparison.
 */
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

internal class InvalidMinLengthRule : LintRule {
    override val ruleId: String = "invalid-min-length"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(ctx: LintContext, config: RuleConfig) {
        SchemaCollector.collect(ctx.semanticModel).forEach { schema ->
            val node = ctx.syntaxModel.resolveNode(schema.location) ?: return@forEach
            // A missing or non-numeric minLength reads as a missing node and skips the schema.
            // Fractional values are truncated by asLong().
            val minLength = node.path("minLength").takeIf { it.isNumber }?.asLong() ?: return@forEach
            // get() returns null for an absent type key, and defaultMinLength maps that to null,
            // so no check is made.
            val defaultMinLength = defaultMinLength(node.get("type")) ?: return@forEach
            // With type "string", minLength 0 passes. minLength -1 gives -1 < 0 and reports
            // "minLength -1 cannot be less than 0".
            if (minLength >= defaultMinLength) return@forEach

            reportProblem(
                context = ctx,
                ruleId = ruleId,
                config = config,
                message = "minLength $minLength cannot be less than $defaultMinLength",
                location = schema.location.child("minLength")
            )
        }
    }

    // Only string types (alone or within a type array) have a lower length limit of 0.
    private fun defaultMinLength(typeNode: JsonNode?): Long? {
        if (typeNode == null) return null
        // The text must equal "string" exactly, with no case folding, so "String" yields null and
        // is skipped.
        if (typeNode.isTextual) return 0L.takeIf { typeNode.asText() == "string" }
        if (!typeNode.isArray) return null

        // For arrays, ["string","null"] yields 0 and ["integer"] yields null. Object or number
        // type nodes fall through to the null return above.
        return 0L.takeIf { typeNode.any { it.asText() == "string" } }
    }
}
