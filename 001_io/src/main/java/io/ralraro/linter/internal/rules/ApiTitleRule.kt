/*
 * Checks every object-shaped `info` node of the API description and reports its `title` when that
 * title is a non-blank string containing any character other than a letter, digit, space, period
 * or hyphen. The rule's id, maturity, category and scope are fixed values. configFor passes the
 * strictness to severityFor together with LENIENT.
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
 * Enforce a restricted character set in API titles.
 */
internal class ApiTitleRule : LintRule {
    override val ruleId: String = "api-title"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.C

    /**
     * Anchored at both ends, so one stray character anywhere fails the whole title: "Pet Store
     * 1.0" matches, "Pet Store (beta)" does not.
     */
    private val titlePattern = Regex("^[A-Za-z0-9 .-]+$")

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT)
    }

    /**
     * Report a non-blank `info.title` that contains characters other than letters, numbers, spaces, hyphens and periods.
     */
    override fun apply(context: LintContext, config: RuleConfig) {
        context.syntaxModel.findNodesByType(OpenApiNodeKind.INFO).forEach { entry ->
            if (!entry.node.isObject) return@forEach
            // A missing, non-string or blank title is skipped, so only a written title can be
            // reported.
            val titleNode = (entry.node.get("title") ?: return@forEach)
                .takeIf { it.isTextual && it.asText().isNotBlank() }
                ?: return@forEach

            if (titleNode.asText().matches(titlePattern)) return@forEach

            reportProblem(
                context,
                ruleId,
                config = config,
                "API title should use only letters, numbers, spaces, hyphens and periods.",
                entry.location.child("title")
            )
        }
    }
}
