/*
 * Checks that POST, PUT, PATCH and DELETE operations declare security, passing those method names,
 * the rule id and the report message to OpenApiRuleHelpers.checkOperationSecurity, which performs
 * the walk and the reporting. It mirrors the safe-operations rule, differing only in method set
 * and message.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class ProtectUnsafeOperationsRule : LintRule {
    /**
     * Passes COMPLETE rather than RECOMMENDED to severityFor, the same pair as the safe-operations
     * rule.
     */
    override fun configFor(strictness: Strictness): RuleConfig =
        super.severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override val ruleId: String = "protect-unsafe-operations"
    override val maturity = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.V

    override fun apply(context: LintContext, config: RuleConfig) {
        OpenApiRuleHelpers.checkOperationSecurity(
            context,
            config,
            ruleId,
            setOf("post", "put", "patch", "delete"),
            "Unsafe operations should declare non-empty security requirements at operation or root level."
        )
    }
}
