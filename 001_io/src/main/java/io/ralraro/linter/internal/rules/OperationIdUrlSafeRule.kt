package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class OperationIdUrlSafeRule : LintRule {
    override val ruleId: String = "operation-operationId-url-safe"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R

    /**
     * The allowed set is the unreserved and reserved URI characters. `%` and space are absent, so
     * ids with percent-encoding or spaces are reported.
     */
    private val urlPattern: Regex = Regex("^[A-Za-z0-9\\-._~:/?#\\[\\]@!\\$&'()*+,;=]*$")

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.RECOMMENDED, Strictness.STARTER)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        lintContext.syntaxModel.findNodesByType(OpenApiNodeKind.OPERATION).forEach forEach@{ operation ->
            if (!operation.node.isObject) return@forEach
            // `asText` is taken without a type check, so a numeric id like 42 becomes "42" and
            // passes.
            val operationId = operation.node["operationId"]?.asText()

            // Missing or blank ids are left to the required rule, so one operation never gets both
            // problems for the same gap.
            if (operationId.isNullOrBlank() || urlPattern.matches(operationId)) return@forEach

            lintContext.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Operation `operationId` should not have URL invalid characters.",
                location = operation.location.child("operationId")
            )
        }
    }
}
