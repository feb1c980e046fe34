/*
 * Reports parameters whose name looks like an identifier and whose schema has type integer. apply
 * takes each parameter from the semantic model once per source location. It asks
 * OpenApiRuleHelpers.isIdField about the lowercased name and reads the node at the parameter's
 * `schema` child. It then files one problem pointing at that schema's `type`.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoNumericIdsRule : LintRule {
    override val ruleId: String = "no-numeric-ids"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.V

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)
    }
    /**
     * The dedup key joins the source's absoluteRef and the pointer with `#`, so the same pointer
     * in two different sources stays two entries.
     */
    override fun apply(context: LintContext, config: RuleConfig) {
        // Parameters declared at the same source location are checked only once
        context.semanticModel.parameters().distinctBy { "${it.location.source.absoluteRef}#${it.location.pointer}" }.forEach { metadata ->
            val parameter = metadata.parameter
            val location = metadata.location
            val path = metadata.path
            // A null name becomes the empty string before the check. Lowercasing means `UserID`
            // and `userid` get the same answer.
            val nameLooksLikeId = OpenApiRuleHelpers.isIdField(parameter.name.orEmpty().lowercase())
            if (!nameLooksLikeId) return@forEach

            // A parameter with no node at its `schema` child is skipped without a report.
            val schema = OpenApiRuleHelpers.getNodeAt(context, location.child("schema")) ?: return@forEach
            if (!OpenApiRuleHelpers.hasType(schema, "integer")) return@forEach

            // The problem points one level below the schema, at its `type` key, rather than at the
            // parameter as a whole.
            reportProblem(
                context = context,
                ruleId = ruleId,
                config = config,
                message = "Identifier parameters should not use numeric IDs. Prefer random IDs such as UUIDs.",
                location = location.child("schema").child("type"),
            )
        }
    }
}
