/*
 * Checks that the GET responses of /health and /health/info use the application/health+json media
 * type, and reports at the response's content section otherwise. Each path is looked up through
 * ResponseSchemaFinder and skipped without a report when no response is found.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class HealthEndpointMediaTypeRule : LintRule {
    override val ruleId: String = "health-endpoint-media-type"
    override val category = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C
    override val maturity = RuleMaturityLevel.gold

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        listOf("/health", "/health/info").forEach { path ->
            val response = ResponseSchemaFinder.findGetOperation(context, path) ?: return@forEach
            val contentTypes = response.response.content ?: emptyMap<String, Any>()
            // Only the first key in the content map's iteration order is checked. For example,
            // content listing application/json before application/health+json is still flagged.
            // With no content entries, there is nothing to report.
            val mediaType = contentTypes.keys.firstOrNull() ?: return@forEach
            if (mediaType != "application/health+json") {
                reportProblem(context, ruleId, config,
                    "Health endpoint success response should use `application/health+json`.",
                    location = response.location.child("content")
                )
            }
        }
    }
}
