/*
 * Flags markdown fields that contain a call to eval. It hands a regular expression, this rule's
 * id, its config and a message to the shared registerPatternRule helper, which does the matching
 * and reporting.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoEvalInMarkdownRule : LintRule {
    override val ruleId: String = "no-eval-in-markdown"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.S

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // The word boundary and optional whitespace match `eval(` and `eval (` but not
        // `medieval(`. Matching is case-sensitive, so `EVAL(` is not flagged.
        val evalRegex = Regex("\\beval\\s*\\(")
        registerPatternRule(
            context = context,
            config = config,
            ruleId = ruleId,
            pattern = evalRegex,
            message = "Markdown fields must not include `eval(`."
        )
    }
}
