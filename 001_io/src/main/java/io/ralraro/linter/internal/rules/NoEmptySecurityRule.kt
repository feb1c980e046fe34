/*
 * Flags operations whose own `security` field is an empty array, which the message treats as a
 * public API. Each operation from the syntax model is resolved back to its raw node. Only a
 * `security` entry that is present, array-valued and of length zero is reported, at the
 * operation's `security` child. Paths ending in `/health` or `/health/info` are exempt, with any
 * trailing slash dropped first, so `/v1/health/` is skipped as well.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoEmptySecurityRule : LintRule {
    override val ruleId: String = "no-empty-security"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.C

    /**
     * Only LENIENT is passed to severityFor here, beside the given strictness.
     */
    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT)
    }

    override fun apply(ctx: LintContext, config: RuleConfig) {
        ctx.syntaxModel.getOperations().forEach { operation ->
            val normalizedPath = operation.path.removeSuffix("/")
            // Skip health-check endpoints.
            if (normalizedPath.endsWith("/health") || normalizedPath.endsWith("/health/info")) return@forEach

            // Operations whose location cannot be resolved to a node are skipped silently instead
            // of being reported.
            val operationNode = ctx.syntaxModel.resolveNode(operation.location) ?: return@forEach
            // A missing `security` key is not an empty one, so only an explicitly written field
            // can be flagged.
            if (!operationNode.has("security")) return@forEach

            val securityNode = operationNode.path("security")
            // `security: []` is reported; `security: [{}]` has size 1 and passes, as does any
            // non-array value.
            if (!securityNode.isArray || securityNode.size() != 0) return@forEach

            ctx.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Operation security is not recommended to be empty. It means public API.",
                location = operation.location.child("security"),
            )
        }
    }
}
