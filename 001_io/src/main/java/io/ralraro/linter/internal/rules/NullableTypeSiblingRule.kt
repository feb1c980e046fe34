/*
 * Reports schema objects that set `nullable` without a sibling `type`, anchoring the problem at
 * the `nullable` key. It visits every syntax node of kind SCHEMA and skips non-objects and objects
 * that carry `$ref`. It also skips a schema reached through a reference whose location is inside
 * the root document, so each such schema is judged once, where it is defined.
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

internal class NullableTypeSiblingRule : LintRule {
    override val ruleId: String = "nullable-type-sibling"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        context.syntaxModel.findNodesByType(OpenApiNodeKind.SCHEMA).forEach { located ->
            val node = located.node
            if (!node.isObject) return@forEach
            // Any object with `$ref` is skipped whatever its siblings are, so a `nullable` placed
            // next to a `$ref` is never reported by this rule.
            if (node.has("\$ref")) return@forEach
            // Referenced schemas inside the root document are checked at their own location
            if (located.refSite != null && located.location.source.absoluteRef == context.semanticModel.document.source) return@forEach
            // Only the presence of the keys matters. `nullable: false` without `type` is still
            // reported, and a `type` key holding JSON null counts as present, because Jackson's
            // `has` is true for explicit nulls.
            if (node.has("nullable") && !node.has("type")) {
                context.problemCollector.addProblem(
                    ruleId = ruleId,
                    severity = config.severityOf(),
                    message = "The `type` field must be defined when the `nullable` field is used.",
                    location = located.location.child("nullable"),
                )
            }
        }
    }
}
