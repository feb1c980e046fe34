package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class HostsHttpsOnlyRule : LintRule {
    override val ruleId: String = "hosts-https-only"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        // Only LENIENT is passed here, while the health schema rules pass both COMPLETE and
        // LENIENT.
        return severityFor(strictness, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // The comparison is `== false`, so a server with a null URL gives null and is skipped,
        // while any non-null URL lacking the prefix is reported.
        context.syntaxModel.getServers()
            .filter { server -> server.url?.startsWith("https://") == false }
            .forEach { server ->
                reportProblem(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "ALL requests MUST go through `https` protocol only.",
                    location = server.location.child("url"),
                    resolveLocation = false,
                )
            }
    }
}
