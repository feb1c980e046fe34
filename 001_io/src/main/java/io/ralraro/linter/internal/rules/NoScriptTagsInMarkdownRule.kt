/*
 * Flags markdown fields that contain an opening script tag. It passes a case-insensitive regular
 * expression, this rule's id, its config and a message to the shared registerPatternRule helper,
 * which does the matching and reporting.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoScriptTagsInMarkdownRule : LintRule {
    override val ruleId: String = "no-script-tags-in-markdown"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.S

    override fun configFor(strictness: Strictness): RuleConfig {
        // COMPLETE and LENIENT are the strictness levels handed to severityFor.
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // IGNORE_CASE makes `<SCRIPT` and `<Script` match. The pattern needs no closing `>`, so
        // `<script src=x>` and `<scripts` match too. `< script`, with a space after `<`, does not
        // match.
        val scriptRegex = Regex("<script", RegexOption.IGNORE_CASE)
        registerPatternRule(
            context = context,
            config = config,
            ruleId = ruleId,
            pattern = scriptRegex,
            message = "Markdown fields must not include `<script` tags."
        )
    }
}
