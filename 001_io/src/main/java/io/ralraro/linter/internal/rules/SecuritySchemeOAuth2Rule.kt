/*
 * Reports every security scheme that is neither OAuth 2.0 nor HTTP bearer. Schemes come from
 * SecuritySchemeCollector, so both components and securityDefinitions entries are checked, and
 * each report points at the scheme by name.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class SecuritySchemeOAuth2Rule : LintRule {
    override val ruleId = "security-scheme-oauth2"
    override val maturity = RuleMaturityLevel.gold
    override val category = LintCategory.SECURITY
    override val context = LintScope.C

    override fun configFor(strictness: Strictness) = severityFor(strictness, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        SecuritySchemeCollector.collectSchemes(context).forEach { (name, node, location) ->
            val type = node.path("type").asText("").lowercase()
            val scheme = node.path("scheme").asText("").lowercase()
            // For example, type "HTTP" with scheme "Bearer" passes, type "http" with "basic" is
            // reported, type "apiKey" is reported, and a scheme with no type is reported.
            if (!(type == "oauth2" || (type == "http" && scheme == "bearer"))) {
                reportProblem(
                    context,
                    ruleId,
                    config,
                    "Security schemes should use OAuth 2.0 or HTTP Bearer.",
                    location.child(name)
                )
            }
        }
    }
}
