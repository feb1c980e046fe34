/*
 * Reports each operation that does not list a header parameter named x-request-id among its own
 * parameters, with one problem per operation at the operation's location.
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
 * Report operations missing `x-request-id` parameter.
 */
internal class RequestIdParameterRule : LintRule {
    override val ruleId: String = "x-request-id-parameter"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        // The strictness is passed to severityFor together with COMPLETE and LENIENT, and
        // severityFor decides the returned config.
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    /**
     * Report operations missing `x-request-id` as a declared parameter.
     */
    override fun apply(context: LintContext, config: RuleConfig) {
        context.syntaxModel.getOperations().forEach { operation ->
            val hasRequestId = operation.parameters.any { parameter ->
                parameter.`in` == "header" && parameter.name.equals("x-request-id", ignoreCase = true)
            }
            if (hasRequestId) return@forEach

            // An operation with no parameters at all is always reported.
            reportProblem(
                context,
                ruleId,
                config,
                "Every operation should include the 'x-request-id' header parameter for request tracing.",
                operation.location
            )
        }
    }
}
