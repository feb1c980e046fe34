/*
 * Checks every PATH-kind operation in the semantic model for a 429 response by passing its
 * location, the status code "429" and this rule's id to OpenApiRuleHelpers.checkResponseSchema.
 * apply reports nothing itself, so any finding comes from that helper. configFor builds the
 * RuleConfig from the strictness through severityFor, given COMPLETE and LENIENT as its two
 * levels.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.EntryKind
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class Define429ResponseRule : LintRule {
    override val ruleId: String = "define-429-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.V

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        // Only PATH entries are checked; operations of any other kind in the semantic model are
        // skipped.
        context.semanticModel.operations().filter { it.kind == EntryKind.PATH }.forEach { entry ->
            OpenApiRuleHelpers.checkResponseSchema(context, config, entry.location, "429", ruleId)
        }
    }
}
