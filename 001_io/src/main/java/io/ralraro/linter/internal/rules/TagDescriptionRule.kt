/*
 * Reports each tag definition that lacks a usable description. apply walks the TAG nodes of the
 * syntax model, ignores any that are not JSON objects, and reports at the tag's location when the
 * description check fails.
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

/**
 * Rule: tag-description
 * Description: A tag definition should define a description.
 */
internal class TagDescriptionRule : LintRule {
    override val ruleId = "tag-description"

    override val maturity = RuleMaturityLevel.silver

    override val category = LintCategory.METADATA

    override val context = LintScope.R

    /**
     * The same fixed message is used for every reported tag.
     */
    private val message = "Tag should define a description."

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)

    override fun apply(ctx: LintContext, config: RuleConfig) {
        for (ref in ctx.syntaxModel.findNodesByType(OpenApiNodeKind.TAG)) {
            val node = ref.node
            if (!node.isObject) continue

            val descNode = node.get("description")
            // Only a non-blank string passes: a missing key, a number such as 5, or "   " all
            // count as no description.
            val hasDescription = descNode != null && descNode.isTextual && descNode.asText().isNotBlank()

            if (!hasDescription) {
                ctx.reportProblem(ruleId, config, message, ref.location)
            }
        }
    }
}
