/*
 * Reports responses that lack rate-limiting headers, based on what
 * OpenApiRuleHelpers.hasRateLimitHeaders finds. apply first keeps only the syntax-model operations
 * that match a semantic-model PATH entry. For each kept operation, it checks every response code
 * that parses as an integer and that OpenApiRuleHelpers.isStatusAcceptable accepts. For each such
 * code it resolves the response node and reports at that response's headers location when the
 * check fails.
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

internal class RateLimitHeadersRule : LintRule {
    override val ruleId: String = "rate-limit-headers"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.V

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        // For each syntax operation the filter scans every semantic operation, matching exact path
        // and case-insensitive method. Operations with no PATH entry are never checked.
        val operations = context.syntaxModel.getOperations()
            .filter { operation ->
                context.semanticModel.operations().any { entry ->
                    entry.kind == EntryKind.PATH &&
                        entry.path == operation.path &&
                        entry.method.name.equals(operation.method, ignoreCase = true)
                }
            }

        for (operation in operations) {
            val acceptedCodes = operation.responseCodes.filter { code ->
                val statusCode = code.toIntOrNull() ?: return@filter false
                OpenApiRuleHelpers.isStatusAcceptable(statusCode)
            }

            for (code in acceptedCodes) {
                val responseLocation = operation.location.child("responses").child(code)
                // A response whose node cannot be resolved is skipped without a report.
                val responseNode = OpenApiRuleHelpers.getNodeAt(context, responseLocation) ?: continue
                if (!OpenApiRuleHelpers.hasRateLimitHeaders(responseNode)) {
                    // The problem points at the headers child even when that key does not exist in
                    // the response.
                    reportProblem(
                        context = context,
                        ruleId = ruleId,
                        config = config,
                        message = "2xx and 4xx responses should define rate limiting headers.",
                        location = responseLocation.child("headers")
                    )
                }
            }
        }
    }
}
