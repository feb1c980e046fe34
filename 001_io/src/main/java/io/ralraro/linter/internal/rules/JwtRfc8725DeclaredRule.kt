/*
 * Requires JWT-capable security schemes to mention RFC8725 in their description. Schemes come from
 * OpenApiRuleHelpers.getSecuritySchemes as triples of name, node and parent location. Each is
 * filtered by type and bearerFormat, and then its description text is searched.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class JwtRfc8725DeclaredRule : LintRule {
    override val ruleId: String = "jwt-rfc8725-declared"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.V

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        val schemes = OpenApiRuleHelpers.getSecuritySchemes(lintContext)
        for ((name, scheme, basePath) in schemes) {
            val type = scheme.path("type").asText("").lowercase()
            val bearerFormat = scheme.path("bearerFormat").asText("")

            // A scheme qualifies if its type is oauth2 in any letter case, or if its bearerFormat
            // equals jwt ignoring case, whatever its type. For example, type http with
            // bearerFormat JWT is checked, while type apiKey with no bearerFormat is not.
            if (type != "oauth2" && !bearerFormat.equals("jwt", ignoreCase = true)) {
                continue
            }

            val description = scheme.path("description").asText("")
            // The search is a case-sensitive substring test, so "RFC 8725" or "rfc8725" still
            // reports. A missing description reads as empty and always reports.
            if ("RFC8725" !in description) {
                // Points at the description when one exists, otherwise at the scheme entry itself.
                val location = basePath.child(name).let {
                    if (scheme.has("description")) it.child("description") else it
                }

                lintContext.reportProblem(
                    ruleId,
                    config,
                    "JWT-capable security schemes should document RFC8725 in their description.",
                    location
                )
            }
        }
    }
}
