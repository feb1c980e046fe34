/*
 * For each schema collected from the semantic model, this rule resolves the schema's raw JSON node
 * and reports an additionalProperties key when the schema declares a type other than "object".
 * Schemas are skipped when the node can't be resolved, when additionalProperties is absent, or
 * when there is no type key. The report points at the additionalProperties child, and typeText
 * renders the offending type for the message.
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
import java.util.Locale

internal class InvalidAdditionalPropertiesRule : LintRule {
    override val ruleId: String = "invalid-additional-properties-usage"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(ctx: LintContext, config: RuleConfig) {
        SchemaCollector.collect(ctx.semanticModel).forEach { schema ->
            val node = ctx.syntaxModel.resolveNode(schema.location) ?: return@forEach
            if (!node.has("additionalProperties")) return@forEach

            // A schema without a type key is never reported, even if it has additionalProperties.
            val typeNode = node["type"] ?: return@forEach
            // The case-insensitive match lets "Object" pass. An array type such as
            // ["object","null"] is not textual, so it is reported.
            if (typeNode.isTextual && typeNode.asText().lowercase(Locale.ROOT) == "object") return@forEach

            reportProblem(
                context = ctx,
                ruleId = ruleId,
                config = config,
                message = "additionalProperties should only be defined for object schema, found for type \"${typeText(typeNode)}\", this will be ignored, Please remove it.",
                location = schema.location.child("additionalProperties")
            )
        }
    }

    /**
     * A text type is shown bare, and arrays and other nodes appear as JSON text, e.g.
     * ["object","null"]. An explicit JSON null prints as null.
     */
    private fun typeText(node: JsonNode): String {
        return when {
            node.isNull -> "null"
            node.isArray -> node.toString()
            node.isTextual -> node.asText()
            else -> node.toString()
        }
    }
}
