/*
 * Reports enum entries whose JSON type does not fit the schema's declared `type`. Schema nodes
 * from the syntax model are filtered first: objects only, no `$ref`, and no reference site in the
 * main document. For each remaining schema, parseTypes reads `type` as one string or a list of
 * strings, and matchesType tests each enum value using NodeDescriptions type names and the
 * schema's `nullable` flag. One problem is added per mismatching value, located at its index
 * inside `enum`.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoEnumTypeMismatchRule : LintRule {
    override val ruleId: String = "no-enum-type-mismatch"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)
    }

    override fun apply(ctx: LintContext, config: RuleConfig) {
        ctx.syntaxModel.findNodesByType(OpenApiNodeKind.SCHEMA).forEach { specification ->
            val schemaNode = specification.node
            if (!schemaNode.isObject || schemaNode.has("\$ref")) return@forEach

            // A schema with a refSite whose source is the semantic model's own document is not
            // checked here.
            if (specification.refSite != null && specification.location.source.absoluteRef == ctx.semanticModel.document.source) {
                return@forEach
            }

            val enumNode = schemaNode.get("enum") ?: return@forEach
            if (!enumNode.isArray) return@forEach

            // Without a `type` there is nothing to compare against, so enums on untyped schemas
            // pass.
            val typeNode = schemaNode.get("type") ?: return@forEach
            val declaredTypes = parseTypes(typeNode)
            // For example, `type: [1, 2]` parses to an empty list, and the schema is skipped.
            if (declaredTypes.isEmpty()) return@forEach

            // An absent `nullable` means false, so null enum entries then fail.
            val nullable = schemaNode.get("nullable")?.asBoolean() ?: false

            enumNode.forEachIndexed { index, enumValueNode ->
                val valueType = NodeDescriptions.describeType(enumValueNode)
                val message =
                    if (declaredTypes.size > 1) {
                        if (declaredTypes.any { matchesType(enumValueNode, it, nullable) }) null
                        else "Enum value `${NodeDescriptions.describeValue(enumValueNode)}` must be of allowed types: `${declaredTypes.joinToString(",")}`."
                    } else if (declaredTypes.size == 1) {
                        val singleType = declaredTypes.first()
                        if (matchesType(enumValueNode, singleType, nullable)) null else
                            "All values of `enum` field must be of the same type as the `type` field: expected \"$singleType\" but received \"$valueType\"."
                    } else null

                if (message != null) {
                    // Problems are added directly with config.severityOf(); the third entry of
                    // `enum` is located at child("enum").child(2).
                    ctx.problemCollector.addProblem(ruleId, config.severityOf(), message, specification.location.child("enum").child(index))
                }
            }
        }
    }

    private fun parseTypes(typeNode: JsonNode): List<String> {
        return when {
            typeNode.isTextual -> listOf(typeNode.asText())
            // Non-text entries in a type array are dropped, so `["string", 5]` yields
            // `["string"]`.
            typeNode.isArray -> typeNode.mapNotNull { it.takeIf(JsonNode::isTextual)?.asText() }
            else -> emptyList()
        }
    }

    private fun matchesType(valueNode: JsonNode, type: String, nullable: Boolean): Boolean {
        // A null matches whatever the declared type is, but only when `nullable` is true: `enum:
        // [null]` with `type: string` and no `nullable` is reported.
        if (valueNode.isNull) return nullable

        // A floating-point node such as 2.5 is described as "number", so it fails `type: integer`,
        // while 3 is "integer" and satisfies both.
        val actual = NodeDescriptions.describeType(valueNode)
        if (actual == type) return true
        // An integer value also satisfies a "number" type.
        if (type == "number" && actual == "integer") return true
        return false
    }
}
