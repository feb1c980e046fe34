/*
 * Reports once per document when the API lacks a GET operation for /health or for /health/info,
 * and points the finding at the document root. It gathers all GET paths from the semantic model
 * and tests their endings.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation
import io.swagger.v3.oas.models.PathItem

internal class HealthEndpointRule : LintRule {
    override val ruleId: String = "health-endpoint"
    override val category = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C
    override val maturity = RuleMaturityLevel.gold

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val getPaths = context.semanticModel.operations()
            .filter { it.method == PathItem.HttpMethod.GET }
            .map { it.path.trimEnd('/') }

        val hasHealth = getPaths.any { it.endsWith("/health") }
        val hasHealthInfo = getPaths.any { it.endsWith("/health/info") }
        // Both endpoints must be present. Missing either one, or both, yields a single report
        // rather than one per missing path.
        if (hasHealth && hasHealthInfo) return

        reportProblem(context, ruleId, config,
            "API should define GET `/health` and `/health/info` endpoints.",
            location = SourceLocation(context.semanticModel.document.source, "#/")
        )
    }
}
