/*
 * Checks security requirements that reference OAuth2 or OpenID Connect schemes. It first collects
 * the names of schemes whose lowercased type is "oauth2" or "openidconnect", and stops if there
 * are none. It then passes the root security value, and each operation's own security value, to
 * OpenApiRuleHelpers.checkOAuthScopes with those names. That helper does the checking and the
 * reporting.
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

internal class RequireOauthScopesRule : LintRule {
    override val ruleId: String = "require-oauth-scopes"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.V

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        val oauthSchemeNames =
            OpenApiRuleHelpers.getSecuritySchemes(context)
                .filter { (_, node) ->
                    val schemeType = node.path("type").asText("").lowercase()
                    schemeType in setOf("oauth2", "openidconnect")
                }
                .map { (name, _) -> name }
                .toSet()

        // With no OAuth-style schemes there is nothing to validate, so even the root security is
        // not passed on.
        if (oauthSchemeNames.isEmpty()) return

        val rootNode = context.syntaxModel.getDocument()
        OpenApiRuleHelpers.checkOAuthScopes(
            rootNode?.get("security"),
            SourceLocation(context.semanticModel.document.source, "#/security"),
            oauthSchemeNames,
            context,
            config
        )

        context.syntaxModel.getOperations().forEach { operation ->
            val operationNode = context.syntaxModel.resolveNode(operation.location) ?: return@forEach
            // Only operations that declare their own security are passed here. Operations without
            // it are not checked again.
            if (operationNode.has("security")) {
                OpenApiRuleHelpers.checkOAuthScopes(
                    operationNode.get("security"),
                    operation.location.child("security"),
                    oauthSchemeNames,
                    context,
                    config
                )
            }
        }
    }
}
