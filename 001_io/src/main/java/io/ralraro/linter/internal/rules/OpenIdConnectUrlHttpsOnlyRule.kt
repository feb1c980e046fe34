/*
 * Flags each security scheme of type openIdConnect whose openIdConnectUrl is text that
 * OpenApiRuleHelpers.isHttpsUrl rejects. apply walks the (name, scheme, location) triples from
 * OpenApiRuleHelpers.getSecuritySchemes, filters them by type, and reports at the scheme's
 * openIdConnectUrl key under that location.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class OpenIdConnectUrlHttpsOnlyRule : LintRule {
    override fun configFor(strictness: Strictness): RuleConfig =
        super.severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override val ruleId: String = "openid-connect-url-https-only"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.V

    override fun apply(context: LintContext, config: RuleConfig) {
        OpenApiRuleHelpers.getSecuritySchemes(context).forEach { (schemeName, scheme, schemeLocation) ->
            val type = scheme.path("type").asText("").lowercase()
            if (type != "openidconnect") return@forEach

            // A missing or non-text URL is skipped rather than reported, so only a textual URL
            // that fails the HTTPS check yields a problem.
            val url = scheme.path("openIdConnectUrl").takeIf { it.isTextual }?.asText() ?: return@forEach
            if (OpenApiRuleHelpers.isHttpsUrl(url)) return@forEach

            context.reportProblem(
                ruleId,
                config,
                "OpenID Connect discovery URLs should use HTTPS.",
                schemeLocation.child(schemeName).child("openIdConnectUrl")
            )
        }
    }
}
