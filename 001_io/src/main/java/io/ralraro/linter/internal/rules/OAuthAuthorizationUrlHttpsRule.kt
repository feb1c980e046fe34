/*
 * Reports every OAuth2 flow whose authorizationUrl is a string that OpenApiRuleHelpers.isHttpsUrl
 * rejects. apply goes through the security schemes from OpenApiRuleHelpers, skips any whose type
 * is not oauth2, and then looks at each object entry under flows.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class OAuthAuthorizationUrlHttpsRule : LintRule {
    override val ruleId = "oauth-authorization-url-https-only"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.SECURITY
    override val context = LintScope.V

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, ruleConfig: RuleConfig) {
        // Each entry gives the scheme name, its node and the parent location. Every report
        // location is built from location.child(name).
        OpenApiRuleHelpers.getSecuritySchemes(context).forEach { (name, scheme, location) ->
            val schemeLocation = location.child(name)
            // A missing type falls back to the empty string and is skipped. Lowercasing makes
            // "OAuth2" count as oauth2.
            val schemeType = scheme.path("type").asText("").lowercase()
            if (schemeType != "oauth2") return@forEach

            val flows = scheme.path("flows")
            // path returns a missing node rather than null, so an absent flows key or a non-object
            // value is dropped by this one test.
            if (!flows.isObject) return@forEach

            flows.properties().forEach forEachFlow@{ (flowName, flow) ->
                if (!flow.isObject) return@forEachFlow

                val authorizationUrl = flow.path("authorizationUrl")
                // A missing, null or non-string authorizationUrl is never reported. Only string
                // values reach the HTTPS check.
                if (!authorizationUrl.isTextual) return@forEachFlow
                if (OpenApiRuleHelpers.isHttpsUrl(authorizationUrl.asText())) return@forEachFlow

                // Each failing flow gets its own report, for example
                // flows/implicit/authorizationUrl under the scheme.
                context.reportProblem(
                    ruleId = ruleId,
                    config = ruleConfig,
                    message = "OAuth authorization URLs should use HTTPS.",
                    location = schemeLocation.child("flows").child(flowName).child("authorizationUrl"),
                )
            }
        }
    }
}
