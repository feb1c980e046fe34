/*
 * Reports servers whose `url` host is localhost, example.com or a subdomain of example.com. The
 * servers are filtered once, and the `onlyWhenAllServersPlaceholder` option decides whether the
 * matches are reported at all. Each match is reported at its own `url`.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import java.net.URI
import java.util.Locale

internal class ServerExampleDomainRule : LintRule {
    override val ruleId: String = "no-server-example.com"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.R
    private val message: String = "Server `url` should not point to example.com or localhost."

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        // The option counts as on only when its value is exactly Boolean `true`; a missing option
        // or the string "true" leaves it off.
        val onlyWhenAllServersPlaceholder = config.options["onlyWhenAllServersPlaceholder"] == true
        val servers = lintContext.syntaxModel.getServers()
        val placeholderServers = servers.filter { server -> isExampleHost(server.url.orEmpty()) }
        // With the option on, three servers of which two are placeholders report nothing, because
        // 2 differs from 3. With the option off, those two servers are reported. No servers at all
        // reports nothing either way.
        val shouldReport = !onlyWhenAllServersPlaceholder || (placeholderServers.isNotEmpty() && placeholderServers.size == servers.size)
        if (!shouldReport) return

        placeholderServers.forEach { server ->
            reportProblem(lintContext, ruleId, config, message, server.location.child("url"))
        }
    }

    private fun isExampleHost(url: String): Boolean {
        // A URL that cannot be parsed, such as one with `{variable}` braces, or one with no host,
        // like "/v1", returns false.
        val host = runCatching { URI(url).host?.lowercase(Locale.ROOT) }.getOrNull() ?: return false
        // The leading dot means "api.example.com" matches but "myexample.com" does not.
        return host == "localhost" || host == "example.com" || host.endsWith(".example.com")
    }
}
