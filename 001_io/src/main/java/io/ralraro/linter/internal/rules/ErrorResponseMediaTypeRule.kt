/*
 * Requires error responses that declare a body to offer the application/problem+json media type.
 * The responses come from collectErrorResponses. Each one with a non-empty content map is checked
 * for that exact key, and a miss is reported at its content location.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class ErrorResponseMediaTypeRule: LintRule {
    override val ruleId: String = "error-response-media-type"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        collectErrorResponses(lintContext).forEach { responseRef ->
            val contentMap = responseRef.response.content ?: emptyMap()
            // Responses whose content is null or empty are not reported.
            if (contentMap.isEmpty()) return@forEach
            // The key match is exact and case-sensitive, so a map holding both application/json
            // and application/problem+json passes, while Application/Problem+JSON alone does not.
            if (contentMap.keys.contains("application/problem+json")) return@forEach
            lintContext.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "4xx and 5xx responses should use `application/problem+json`.",
                location = responseRef.location.child("content"),
            )
        }
    }
}
