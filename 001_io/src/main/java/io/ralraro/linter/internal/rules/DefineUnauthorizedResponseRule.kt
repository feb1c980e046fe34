/*
 * Checks PATH-kind operations for a 401 response, but only those that OpenApiRuleHelpers.isSecured
 * reports as secured. Each qualifying location goes to checkResponseSchema with "401" and this
 * rule's id, and that helper produces any finding. The RuleConfig comes from severityFor with
 * COMPLETE and LENIENT.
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

internal class DefineUnauthorizedResponseRule : LintRule {
    override val ruleId: String = "define-401-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.V

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        context.semanticModel.operations().filter { it.kind == EntryKind.PATH }.forEach { entry ->
            if (OpenApiRuleHelpers.isSecured(context, entry.location)) {
                OpenApiRuleHelpers.checkResponseSchema(context, config, entry.location, "401", ruleId)
            }
        }
    }
}
