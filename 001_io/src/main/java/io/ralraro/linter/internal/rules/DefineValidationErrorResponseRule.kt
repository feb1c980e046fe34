/*
 * Reports each operation from the syntax model whose response codes include none of `400`, `422`
 * or `4XX`. Unlike the response-schema rules, it reads the syntax model's operations without
 * filtering by kind and reports directly through reportProblem. Its severity comes from
 * severityFor with COMPLETE and LENIENT.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class DefineValidationErrorResponseRule : LintRule {
    override val ruleId: String = "define-validation-error-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        context.syntaxModel.getOperations().forEach { operation ->
            if (!operation.responseCodes.any { it in setOf("400", "422", "4XX") }) {
                // The problem is anchored at the operation's `responses` child rather than at the
                // operation itself.
                reportProblem(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "Operations should define one of `400`, `422`, or `4XX` responses.",
                    location = operation.location.child("responses"),
                )
            }
        }
    }
}
