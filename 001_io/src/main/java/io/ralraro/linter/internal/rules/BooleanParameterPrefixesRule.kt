/*
 * Reports boolean parameters whose names lack a required prefix. For each PARAMETER node in the
 * syntax model it skips `$ref` wrappers and referenced sites in the root document, and builds the
 * prefix list from the rule options. It then resolves the parameter's `schema` through
 * RefResolver. It reports at the `name` child when the resolved `type` is boolean, or an array
 * containing boolean, and the name fails the prefix pattern.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.ref.RefResolver
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class BooleanParameterPrefixesRule : LintRule {
    override val ruleId: String = "boolean-parameter-prefixes"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(context: LintContext, config: RuleConfig) {
        for (indexed in context.syntaxModel.findNodesByType(OpenApiNodeKind.PARAMETER)) {
            val parameter = indexed.node
            // Non-object nodes and `$ref` wrappers are skipped, so only inline parameter objects
            // with their own `name` and `schema` are inspected.
            if (!parameter.isObject || parameter.has("\$ref")) continue
            // Referenced parameters living in the root document are checked where they are defined
            if (indexed.refSite != null && indexed.location.source.absoluteRef == context.semanticModel.document.source) continue

            // A `prefixes` option that is not a list, is empty, or holds only nulls falls back to
            // `is` and `has`. Non-string elements are turned into text with toString.
            val prefixes =
                ((config as? RuleConfig.Detailed)?.options?.get("prefixes") as? List<*>)
                    ?.mapNotNull { it?.toString() }
                    ?.ifEmpty { null }
                    ?: listOf("is", "has")
            // The character after the prefix must be an uppercase letter, `-` or `_`. With the
            // default prefixes, `isActive` and `has_items` pass, while `isactive`, `island` and
            // `active` are reported.
            val regex = Regex("^(${prefixes.joinToString("|")})[A-Z-_].*")
            // Builds the prefix part of the message: one prefix gives "`is`", and three give
            // "`is`, `has` or `can`".
            val prefixText =
                if (prefixes.size == 1) {
                    "`${prefixes[0]}`"
                } else {
                    "${prefixes.dropLast(1).joinToString(", ") { "`$it`" }} or `${prefixes.last()}`"
                }

            // Parameters without a `name` or a `schema` are skipped without a report.
            val parameterName = parameter.get("name")?.asText() ?: continue
            val schemaNode = parameter.get("schema") ?: continue
            // The schema may itself be a `$ref`. It is resolved relative to the parameter's own
            // source, with the parameter's pointer extended by `schema`. A missing or non-object
            // result counts as non-boolean.
            val schema =
                RefResolver
                    .resolveNode(
                        context.semanticModel.document,
                        schemaNode,
                        indexed.location.source.absoluteRef,
                        SourceLocation.joinPointer(indexed.location.pointer.orEmpty(), "schema"),
                    )?.node
                    ?.takeIf { it.isObject }
            val typeNode = schema?.get("type")
            val isBoolean =
                typeNode?.let {
                    when {
                        it.isTextual -> it.asText() == "boolean"
                        // An array `type` such as ["boolean", "null"] counts as boolean when any
                        // entry is the text `boolean`.
                        it.isArray -> it.any { type -> type.isTextual && type.asText() == "boolean" }
                        else -> false
                    }
                } ?: false

            if (isBoolean && !regex.matches(parameterName)) {
                context.problemCollector.addProblem(
                    ruleId,
                    config.severityOf(),
                    "Boolean parameter `$parameterName` should have $prefixText prefix.",
                    indexed.location.child("name"),
                )
            }
        }
    }
}
