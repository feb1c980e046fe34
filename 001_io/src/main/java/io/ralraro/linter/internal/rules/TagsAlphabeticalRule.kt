/*
 * Checks that the document's tag list is sorted and reports at most one problem per document.
 * findFirstUnsortedIndex returns the first position where the names differ from a sorted copy, or
 * -1. apply then looks that tag up in a second getTags call, so both calls must yield tags in the
 * same order.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

/**
 * Rule: tags-alphabetical
 * Description: Tag definitions should be in alphabetical order.
 */
internal class TagsAlphabeticalRule : LintRule {
    override val ruleId = "tags-alphabetical"

    override val maturity = RuleMaturityLevel.gold

    override val category = LintCategory.METADATA

    override val context = LintScope.R

    private val message = "The `tags` array should be in alphabetical order."

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(ctx: LintContext, config: RuleConfig) {
        val firstUnsortedIndex = findFirstUnsortedIndex(ctx)
        if (firstUnsortedIndex >= 0) {
            val location = ctx.syntaxModel.getTags()[firstUnsortedIndex].location
            ctx.reportProblem(ruleId, config, message, location)
        }
    }

    private fun findFirstUnsortedIndex(ctx: LintContext): Int {
        // Tags without a name become "", so they sort first; String ordering is by character code,
        // so "Zoo" sorts before "apple".
        val names = ctx.syntaxModel.getTags().map { it.name ?: "" }
        val sorted = names.sorted()

        // E.g. [a, c, b] against [a, b, c] first differs at index 1, so tag "c" is reported.
        for (i in names.indices) {
            if (names[i] != sorted[i]) {
                return i
            }
        }

        return -1
    }

}
