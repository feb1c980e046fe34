/*
 * Reports HTTP security schemes whose scheme is basic or negotiate. apply walks the entries from
 * OpenApiRuleHelpers.getSecuritySchemes, each destructured into a name, a scheme node and a
 * location. It files one problem per matching scheme, placed at that scheme's named entry.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoHttpBasicRule : LintRule {
    override val ruleId: String = "no-http-basic"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.V

    override fun configFor(strictness: Strictness): RuleConfig {
        // Uses RECOMMENDED and LENIENT as the strictness levels passed to severityFor.
        return severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)
    }
    override fun apply(context: LintContext, config: RuleConfig) {
        val insecureSchemes = setOf("basic", "negotiate")
        OpenApiRuleHelpers.getSecuritySchemes(context).forEach { (name, scheme, location) ->
            val type = scheme.path("type").asText("").lowercase()
            // Both fields are lowercased, so `HTTP` with `Basic` matches. A missing type or scheme
            // reads as the empty string and never matches. Schemes whose type is not http are
            // never reported.
            if (type == "http" && scheme.path("scheme").asText("").lowercase() in insecureSchemes) {
                reportProblem(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "HTTP security schemes must not use basic or negotiate authentication.",
                    location = location.child(name)
                )
            }
        }
    }
}
