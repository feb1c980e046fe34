/*
 * Reports each object-shaped operation node whose "description" field is missing, not a JSON
 * string, or blank. The report points at the "description" child even when that field does not
 * exist. Operation nodes that are not objects are skipped.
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

internal class OperationDescriptionRule : LintRule {
    override val ruleId: String = "operation-description"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R
    private val message: String = "Operation object should contain `description` field."

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(
        lintContext: LintContext,
        ruleConfig: RuleConfig,
    ) {
        lintContext.syntaxModel.findNodesByType(OpenApiNodeKind.OPERATION).forEach {
            if (it.node.isObject) {
                val description = it.node.get("description")
                // isTextual rejects values such as a number or an object before asText is read,
                // and isBlank catches both "" and whitespace-only text like "   ". Each of these
                // three cases yields exactly one report.
                if (description == null || !description.isTextual || description.asText().isBlank()) {
                    reportProblem(
                        context = lintContext,
                        ruleId = ruleId,
                        config = ruleConfig,
                        message = message,
                        location = it.location.child("description"),
                    )
                }
            }
        }
    }
}
