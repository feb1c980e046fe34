package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.ref.LocatedNode
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

class NoInvalidEncodingCombinationsRule : LintRule {
    private val ruleId = "spec-no-invalid-encoding-combinations"
    override val maturity = RuleMaturityLevel.platinum
    private val category = LintCategory.OPERATIONS
    private val scope = LintScope.R

    override fun getRuleId(): String = ruleId
    override fun getCategory(): LintCategory = category
    override fun getContext(): LintScope = scope

    override fun configFor(complianceLevel: Strictness): RuleConfig {
        return severityFor(complianceLevel, errorFrom = Strictness.RECOMMENDED)
    }

    override fun apply(ctx: LintContext, cfg: RuleConfig) {
        // Only OAS 3.2 documents are checked.
        if (ctx.semanticModel.document.version != OpenApiSpecVersion.OAS3_2) return

        ctx.getSyntaxModel().walk { node ->
            visit(ctx, this, cfg, node)
        }
    }


    private fun visit(ctx: LintContext, rule: LintRule, config: RuleConfig, located: LocatedNode) {
        // Every object in the tree is checked, not only media type objects, so any object holding
        // these keys together is reported.
        if (!located.getNode().isObject()) return

        val hasEncoding = located.getNode().has("encoding")
        val hasPrefixEncoding = located.getNode().has("prefixEncoding")
        val hasItemEncoding = located.getNode().has("itemEncoding")

        // A single problem is reported per object, located at 'encoding', even when both
        // prefixEncoding and itemEncoding are present.
        if (hasEncoding && (hasPrefixEncoding || hasItemEncoding)) {
            reportProblem(
                ctx, rule.getRuleId(), config,
                "The 'encoding' field cannot be used together with 'prefixEncoding' or 'itemEncoding'.",
                SourceLocation(ctx.semanticModel.document.sourcePath, located.getPointer() + "/encoding")
            )
        }
    }
}
