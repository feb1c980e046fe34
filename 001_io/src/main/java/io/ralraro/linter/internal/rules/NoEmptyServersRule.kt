/*
 * Checks every document node written in place for a usable `servers` list. A missing `servers` key
 * is reported at the `openapi` field unless the `allowMissingServers` option is exactly true. A
 * `servers` value that is null or an empty array is reported at `servers` itself. Both problems go
 * through reportProblem with the document's referencedFrom as reportOn.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoEmptyServersRule : LintRule {
    override val ruleId: String = "no-empty-servers"

    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver

    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        // Both LENIENT and STARTER are passed to severityFor, beside the given strictness.
        return severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)
    }

    override fun apply(ctx: LintContext, config: RuleConfig) {
        ctx.syntaxModel.findNodesByType(OpenApiNodeKind.DOCUMENT).forEach { specification ->
            if (!specification.node.isObject || specification.node.has("\$ref")) return@forEach
            // Compared with `== true`, so an absent option, or the string "true", counts as false
            // and a missing `servers` key is then reported.
            val areOptionalServers = config.options["allowMissingServers"] == true

            if (!specification.node.has("servers")) {
                if (!areOptionalServers) {
                    ctx.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "Servers must be present.",
                        location = specification.location.child("openapi"),
                        reportOn = specification.referencedFrom,
                    )
                }
            } else {
                val serverNode = specification.node.get("servers")
                // Any non-null value that is not an empty array returns early, including
                // non-arrays: `servers: "x"` passes, while `servers: []` or `servers: null` is
                // reported.
                if (serverNode != null && !serverNode.isNull && (!serverNode.isArray || serverNode.size() != 0)) return@forEach

                ctx.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Servers must be a non-empty array.",
                    location = specification.location.child("servers"),
                    reportOn = specification.referencedFrom,
                )
            }
        }
    }
}
