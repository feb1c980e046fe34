/*
 * Checks every INFO node found in the syntax model and reports when its title or description is
 * missing, not text, or blank. An info node that is not an object gets a single combined report
 * and its fields are not checked. Otherwise title and description are checked independently, so
 * one info object can produce zero, one or two reports, each placed at the child path of the
 * missing field.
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

internal class ApiInfoTitleDescriptionRule : LintRule {
    override val ruleId: String = "api-info-title-description"
    override val maturity = RuleMaturityLevel.gold
    override val category = LintCategory.METADATA
    override val context: LintScope = LintScope.C

    override fun apply(
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        lintContext.syntaxModel
            .findNodesByType(OpenApiNodeKind.INFO)
            .forEach { infoElement ->
                val info = infoElement.node
                // For a non-object info node such as a string or an array, return@forEach moves on
                // to the next info node rather than leaving apply.
                if (!info.isObject) {
                    lintContext.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "Info object should contain `title` and `description` fields.",
                        location = infoElement.location,
                    )
                    return@forEach
                }

                // Jackson's path() returns a missing node instead of null, and the isTextual
                // filter turns an absent field, a number or an object into null. For example,
                // title: 42 is reported just like an absent title.
                val title = info.path("title").takeIf { it.isTextual }?.asText()
                // isNullOrBlank also rejects text that is present but only whitespace, such as "
                // ".
                if (title.isNullOrBlank()) {
                    lintContext.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "Info object should contain `title` field.",
                        location = infoElement.location.child("title"),
                    )
                }

                // This check runs even when the title check failed, so both problems on the same
                // info node are reported.
                val description = info.path("description").takeIf { it.isTextual }?.asText()
                if (description.isNullOrBlank()) {
                    lintContext.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "Info object should contain `description` field.",
                        location = infoElement.location.child("description"),
                    )
                }
            }
    }

    override fun configFor(ralraroStrictness: Strictness): RuleConfig =
        severityFor(ralraroStrictness, Strictness.LENIENT)
}
