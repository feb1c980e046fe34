/*
 * Reports parameters whose schema describes an array but which lack an explicit `style` or
 * `explode` field. apply walks each parameter node from the syntax model and skips non-objects,
 * `$ref` wrappers, parameters reached through a reference into the root document, and those
 * excluded by the optional `in` option. It then resolves the `schema` against the semantic
 * document and reports at the parameter's location only when that object schema is typed or shaped
 * as an array.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.engine.ref.RefResolver
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

/**
 * Rule: array-parameter-serialization
 * Description: An array request parameter should have defined `style` and `explode` serialization fields.
 */
internal class ArrayParameterSerializationRule : LintRule {
    override val ruleId = "array-parameter-serialization"

    override val maturity = RuleMaturityLevel.gold

    override val category = LintCategory.PARAMETERS

    override val context = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(ctx: LintContext, config: RuleConfig) {
        for (paramRef in ctx.syntaxModel.findNodesByType(OpenApiNodeKind.PARAMETER)) {
            val param = paramRef.node

            if (!param.isObject) continue

            val location = paramRef.location

            // Skip referenced parameters whose definition lives in the root document
            val refSite = paramRef.refSite
            val definedInRoot = location.source.absoluteRef == ctx.semanticModel.document.source

            if (param.has("\$ref")) continue
            if (refSite != null && definedInRoot) continue

            // Optional "in" filter from the rule options
            val inValue = param.get("in")?.asText()
            val options = (config as? RuleConfig.Detailed)?.options
            // Option values are turned into strings and null entries are dropped; without a
            // Detailed config or an `in` list, no filtering happens.
            val inValues = (options?.get("in") as? List<*>)?.mapNotNull { it?.toString() }

            // A parameter with no `in` is never filtered out; e.g. with option ["query"], a
            // "header" parameter is skipped while one lacking `in` is still checked.
            if (inValues != null && inValue != null && !inValues.contains(inValue)) {
                continue
            }

            // Parameters without a name or schema are skipped silently, as is one whose schema the
            // resolver returns null for.
            val name = param.get("name")?.asText() ?: continue

            val schemaNode = param.get("schema") ?: continue

            val schemaRef = RefResolver.resolveNode(
                doc = ctx.semanticModel.document,
                node = schemaNode,
                source = location.source.absoluteRef,
                pointer = SourceLocation.joinPointer(location.pointer ?: "", "schema")
            ) ?: continue

            val resolvedSchema = schemaRef.node

            if (!resolvedSchema.isObject) continue

            val typeNode = resolvedSchema.get("type")
            // Accepts `type: array` or a type list that contains it, e.g. ["array", "null"].
            val isArray =
                typeNode != null &&
                    ((typeNode.isTextual && typeNode.asText() == "array") ||
                        (typeNode.isArray && typeNode.any { it.isTextual && it.asText() == "array" }))
            // A schema with `items` or `prefixItems` counts as an array even without a `type`.
            val hasArrayKeywords = resolvedSchema.has("items") || resolvedSchema.has("prefixItems")
            val isArrayParam = isArray || hasArrayKeywords
            if (!isArrayParam) continue

            // Either field missing is enough: a parameter with `style: form` but no `explode` is
            // reported.
            if (!param.has("style") || !param.has("explode")) {
                ctx.reportProblem(
                    ruleId,
                    config,
                    "Parameter `$name` should have `style` and `explode ` fields",
                    location
                )
            }
        }
    }
}
