/*
 * Reports each operation from the syntax model that declares at least one response code but none
 * starting with "2", pointing at the operation's "responses" child. A rule option can let a
 * "default" response satisfy the check as well.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class Operation2xxResponseRule : LintRule {
    override val ruleId: String = "operation-2xx-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R
    private val message: String = "Operation must have at least one `2XX` response."

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)

    override fun apply(
        lintContext: LintContext,
        ruleConfig: RuleConfig,
    ) {
        // Only a Boolean true turns this on; a missing option or any other value, such as the
        // string "true", leaves it off.
        val countDefaultAsSuccess = ruleConfig.options["countDefaultAsSuccess"] == true
        val operations = lintContext.syntaxModel.getOperations()
        // Operations without any declared responses are skipped.
        operations
            .filter { it.responseCodes.isNotEmpty() }
            .filter { operation ->
                operation.responseCodes.none {
                    // This is a prefix match, so "200", "204" and "2XX" all count. With codes
                    // ["404", "default"], a report is made unless the option is on.
                    it.startsWith("2") || (countDefaultAsSuccess && it == "default")
                }
            }.forEach {
                reportProblem(
                    context = lintContext,
                    ruleId = ruleId,
                    config = ruleConfig,
                    message = message,
                    location = it.location.child("responses"),
                )
            }
    }
}
