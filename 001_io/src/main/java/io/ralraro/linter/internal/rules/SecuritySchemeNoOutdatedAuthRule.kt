/*
 * Flags security schemes whose scheme field names one of a fixed set of outdated methods. It reads
 * the schemes from SecuritySchemeCollector, so both components and securityDefinitions entries are
 * checked. Each report is placed at the scheme's own pointer under its container.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class SecuritySchemeNoOutdatedAuthRule : LintRule {
    override val ruleId = "security-scheme-no-outdated-auth"
    override val maturity = RuleMaturityLevel.silver
    override val category = LintCategory.SECURITY
    override val context = LintScope.C

    override fun configFor(strictness: Strictness) = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        // These values are stored lowercase to match the lowercased field below.
        val outdatedSchemes = setOf("negotiate", "oauth")
        SecuritySchemeCollector.collectSchemes(context).forEach { (name, node, location) ->
            val scheme = node.path("scheme").asText("").lowercase()
            if (scheme in outdatedSchemes) {
                // There is one report per offending scheme, located by appending its name to the
                // container pointer.
                reportProblem(
                    context,
                    ruleId,
                    config,
                    "Security scheme must not use outdated authentication methods (negotiate, oauth).",
                    location.child(name)
                )
            }
        }
    }
}
