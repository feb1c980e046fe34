/*
 * Flags non-nullable schemas whose enum holds a non-null value that SchemaUtils.matchesSchema
 * rejects against the same schema. Each schema from SchemaCollector is resolved to its raw node
 * through the syntax model. Schemas with no array enum, nullable schemas, or schemas with no
 * non-null type are left out.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.engine.tree.SchemaUtils
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class Oas30EnumNullCoercionRule : LintRule {
    override val ruleId = "oas30-enum-null-coercion"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.SCHEMA
    override val context = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, ruleConfig: RuleConfig) {
        // The rule checks only documents whose version is not OAS3_1. A 3.1 document returns
        // before any schema is collected.
        if (context.semanticModel.document.version == OpenApiSpecVersion.OAS3_1) return
        SchemaCollector.collect(context.semanticModel).forEach { located ->
            val schemaNode = context.syntaxModel.resolveNode(located.location) ?: return@forEach
            // An enum that is missing or not an array, such as a single string, is not inspected.
            val enumValues = schemaNode.get("enum")?.takeIf(JsonNode::isArray) ?: return@forEach

            // Nullable schemas return here, before the enum values are looked at.
            if (SchemaUtils.isNullable(schemaNode)) return@forEach
            // With no non-null type there is nothing to match values against. A schema without
            // type, for example, is skipped.
            if (SchemaUtils.getNonNullTypes(schemaNode).isEmpty()) return@forEach

            // Null entries are left out here. With type string, enum ["a", null] passes, while
            // ["a", 1] fails because 1 does not match.
            val hasInvalidEnumValue =
                enumValues.any { enumValue ->
                    !enumValue.isNull && !SchemaUtils.matchesSchema(enumValue, schemaNode)
                }

            if (!hasInvalidEnumValue) return@forEach

            // One report per schema, at its enum key, no matter how many values fail.
            context.reportProblem(
                ruleId = ruleId,
                config = ruleConfig,
                message = "One or more enum values do not match the declared schema type",
                location = located.location.child("enum"),
            )
        }
    }
}
