/*
 * Reports OAuth2 flows whose tokenUrl is a string that OpenApiRuleHelpers.isHttpsUrl does not
 * accept. apply filters the security schemes down to type oauth2, in any letter case, then checks
 * every object-valued flow.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class OAuthTokenUrlHttpsRule : LintRule {
    override val ruleId = "oauth-token-url-https-only"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.SECURITY
    override val context = LintScope.V

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, ruleConfig: RuleConfig) {
        OpenApiRuleHelpers.getSecuritySchemes(context).forEach { (name, scheme, location) ->
            val schemeLocation = location.child(name)
            // asText("") with lowercase() turns an absent type into "" and "OAUTH2" into "oauth2",
            // so only oauth2 schemes go on.
            val schemeType = scheme.path("type").asText("").lowercase()
            if (schemeType != "oauth2") return@forEach

            val flows = scheme.path("flows")
            // The path lookup never gives null, so this isObject check also covers a scheme that
            // has no flows key.
            if (!flows.isObject) return@forEach

            // Flow entries that are not objects are skipped without a report.
            flows.properties().forEach forEachFlow@{ (flowName, flow) ->
                if (!flow.isObject) return@forEachFlow

                val tokenUrl = flow.path("tokenUrl")

                // A flow with no tokenUrl, or a non-text one, passes silently, so only string URLs
                // are judged.
                if (!tokenUrl.isTextual) return@forEachFlow
                if (OpenApiRuleHelpers.isHttpsUrl(tokenUrl.asText())) return@forEachFlow

                // The location ends at the flow's tokenUrl key, and a scheme with two bad flows
                // gets two reports.
                context.reportProblem(
                    ruleId = ruleId,
                    config = ruleConfig,
                    message = "OAuth token URLs should use HTTPS.",
                    location = schemeLocation.child("flows").child(flowName).child("tokenUrl"),
                )
            }
        }
    }
}
