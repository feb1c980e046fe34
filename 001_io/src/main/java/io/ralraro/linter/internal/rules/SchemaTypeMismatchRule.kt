/*
 * Flags schema objects whose declared type conflicts with their keywords: an `object` type that
 * also has `items`, or an `array` type that also has `properties`. Each schema node the syntax
 * model classes as a schema is read in turn, and its `type` is turned into a list of type names.
 * Each conflict is reported on the offending child key rather than on the schema itself.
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

internal class SchemaTypeMismatchRule : LintRule {
    override val ruleId: String = "no-schema-type-mismatch"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.RECOMMENDED, Strictness.STARTER)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        lintContext.syntaxModel.findNodesByType(OpenApiNodeKind.SCHEMA).forEach { schema ->
            if (!schema.node.isObject || schema.node.has("\$ref")) return@forEach
            // A schema that has a refSite and whose own source matches the current document's
            // source is skipped here, as is any object with a `$ref`.
            if (schema.refSite != null && schema.location.source.absoluteRef == lintContext.semanticModel.document.source) return@forEach

            val typeNode = schema.node["type"] ?: return@forEach
            val types = when {
                typeNode.isTextual -> listOf(typeNode.asText())
                // An array `type` keeps only its text entries, so `["array", 5]` becomes
                // `["array"]`; any other `type` node gives an empty list and no checks fire.
                typeNode.isArray -> typeNode.mapNotNull { node -> if (node.isTextual) node.asText() else null }
                else -> emptyList()
            }

            // The two checks are independent: `type: ["object", "array"]` with both `items` and
            // `properties` yields two problems.
            if ("object" in types && schema.node["items"] != null) {
                lintContext.problemCollector.addProblem(
                    ruleId = ruleId,
                    severity = config.severityOf(),
                    message = "Schema type mismatch: 'object' type should not contain 'items' field.",
                    location = schema.location.child("items"),
                )
            }

            if ("array" in types && schema.node["properties"] != null) {
                lintContext.problemCollector.addProblem(
                    ruleId = ruleId,
                    severity = config.severityOf(),
                    message = "Schema type mismatch: 'array' type should not contain 'properties' field.",
                    location = schema.location.child("properties"),
                )
            }
        }
    }
}
