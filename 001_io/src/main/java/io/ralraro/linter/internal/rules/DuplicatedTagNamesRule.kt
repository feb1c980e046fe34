/*
 * Reports every tag whose name repeats a name seen earlier in the document's tag list. Tags are
 * visited in order, so the first occurrence is never reported and each later repeat is reported at
 * its own location.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class DuplicatedTagNamesRule : LintRule {
    override val ruleId: String = "no-duplicated-tag-names"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.RECOMMENDED)

    override fun apply(context: LintContext, config: RuleConfig) {
        val seen = mutableSetOf<String>()
        context.syntaxModel.getTags().forEach { tag ->
            val name = tag.name ?: return@forEach
            // `add` returns false when the name is already present, so the membership test and the
            // insertion happen in one step; names are compared case-sensitively.
            if (!seen.add(name)) {
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Duplicate tag name found: '$name'.",
                    location = tag.location,
                )
            }
        }
    }
}
