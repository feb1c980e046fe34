/*
 * Reports objects in OpenAPI 3.2 documents that set `encoding` together with `prefixEncoding` or
 * `itemEncoding`. Every node of the syntax model is visited. The key and position of a node are
 * not checked, so any object anywhere in the tree that carries these fields qualifies. The only
 * strictness passed to `severityFor` is `RECOMMENDED`.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.ref.JsonUtils.LocatedNode
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class NoInvalidEncodingCombinationsRule : LintRule {
    override val ruleId: String = "spec-no-invalid-encoding-combinations"
    override val maturity = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R

    override fun configFor(complianceLevel: Strictness): RuleConfig {
        return severityFor(complianceLevel, Strictness.RECOMMENDED)
    }

    override fun apply(ctx: LintContext, cfg: RuleConfig) {
        if (ctx.semanticModel.document.version != OpenApiSpecVersion.OAS3_2) return

        ctx.syntaxModel.forEachNode { node ->
            visit(ctx, this, cfg, node)
        }
    }


    private fun visit(ctx: LintContext, rule: LintRule, config: RuleConfig, located: LocatedNode) {
        // Arrays and scalar values cannot hold these fields, so they are skipped.
        if (!located.node.isObject()) return

        val hasEncoding = located.node.has("encoding")
        val hasPrefixEncoding = located.node.has("prefixEncoding")
        val hasItemEncoding = located.node.has("itemEncoding")

        // An object that has all three fields still gets only one report, and that report points
        // at its `encoding` field.
        if (hasEncoding && (hasPrefixEncoding || hasItemEncoding)) {
            reportProblem(
                ctx, rule.ruleId, config,
                "The 'encoding' field cannot be used together with 'prefixEncoding' or 'itemEncoding'.",
                SourceLocation(ctx.semanticModel.document.source, located.pointer + "/encoding")
            )
        }
    }
}
