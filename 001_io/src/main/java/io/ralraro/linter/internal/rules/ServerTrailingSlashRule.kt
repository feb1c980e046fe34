/*
 * Reports each server node whose `url` ends in a slash, at that `url`. It walks every node the
 * syntax model classes as a server, and skips non-object nodes and servers without a `url`.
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

internal class ServerTrailingSlashRule : LintRule {
    override val ruleId: String = "no-server-trailing-slash"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.R
    private val message: String = "Server `url` should not have a trailing slash."

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.STARTER)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        lintContext.syntaxModel.findNodesByType(OpenApiNodeKind.SERVER).forEach { server ->
            if (!server.node.isObject) return@forEach

            val urlNode = server.node["url"] ?: return@forEach
            val url = urlNode.asText() ?: return@forEach

            if (url.length > 1 && url.endsWith("/")) {
                reportProblem(lintContext, ruleId, config, message, server.location.child("url"))
            }
        }
    }
}
