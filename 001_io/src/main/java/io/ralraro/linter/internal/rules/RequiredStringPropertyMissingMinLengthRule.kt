/*
 * Reports each required property of an object schema whose type is "string" but which has no
 * minLength. It visits every schema node in the syntax model. It skips non-objects, nodes that are
 * themselves $ref, and nodes whose refSite is set while their source is the document's own source.
 * Each required property is resolved through RefResolver, so a $ref property is judged by its
 * target. The problem is placed at the property's entry in the outer schema.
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

internal class RequiredStringPropertyMissingMinLengthRule : LintRule {
    override val ruleId: String = "required-string-property-missing-min-length"
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.R
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        context.syntaxModel.findNodesByType(OpenApiNodeKind.SCHEMA).forEach { schemaNode ->
            if (!schemaNode.node.isObject) {
                return@forEach
            }
            if (schemaNode.node.has("\$ref")) {
                return@forEach
            }
            // This skip needs both a refSite and a source matching the document's own source;
            // schema nodes from other sources are still checked.
            if (schemaNode.refSite != null && schemaNode.location.source.absoluteRef == context.semanticModel.document.source) {
                return@forEach
            }

            val required = schemaNode.node.get("required")
            val properties = schemaNode.node.get("properties")
            // Both keywords are needed: required must be an array and properties an object, or the
            // schema is skipped without a report.
            if (required == null || !required.isArray || properties == null || !properties.isObject) {
                return@forEach
            }

            // Names are compared as text against the property keys, so a required name with no
            // matching property is ignored.
            val requiredNames = required.map { it.asText() }.toSet()
            properties.properties().forEach { (propertyName, propertyNode) ->
                if (propertyName !in requiredNames) {
                    return@forEach
                }

                // The pointer is built under the schema's own pointer, e.g.
                // "#/components/schemas/User" gives "#/components/schemas/User/properties/name".
                // This lets a relative $ref in the property resolve from the right place; if it
                // cannot be resolved, the property is skipped.
                val resolvedProperty = RefResolver.resolveNode(
                    doc = context.semanticModel.document,
                    node = propertyNode,
                    source = schemaNode.location.source.absoluteRef,
                    pointer = SourceLocation.joinPointer(schemaNode.location.pointer, "properties/$propertyName"),
                ) ?: return@forEach

                if (!resolvedProperty.node.isObject) {
                    return@forEach
                }

                val type = resolvedProperty.node.get("type")?.asText()
                // Only a literal type of "string" counts; a type array such as ["string","null"]
                // does not match this comparison. A minLength of any value, even 0, satisfies the
                // rule.
                if (type == "string" && resolvedProperty.node.get("minLength") == null) {
                    context.problemCollector.addProblem(
                        ruleId = ruleId,
                        severity = config.severityOf(),
                        message = "Property minLength is required.",
                        location = schemaNode.location.child("properties").child(propertyName),
                    )
                }
            }
        }
    }
}
