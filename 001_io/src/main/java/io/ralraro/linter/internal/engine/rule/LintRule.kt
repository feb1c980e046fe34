/*
 * Contract for a lint rule: identity and classification properties, configFor mapping a Strictness
 * to a RuleConfig, and apply running the rule on a LintContext with that config.
 */
package io.ralraro.linter.internal.engine.rule

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal interface LintRule {
    val ruleId: String
    val maturity: RuleMaturityLevel
    val category: LintCategory
    val context: LintScope

    fun configFor(strictness: Strictness): RuleConfig

    /**
     * Checks the error threshold first. With error = A and warn = B below it, strictness at or
     * above A gives error, from B up to A gives warn, and below B gives off; warn defaults to
     * error, so then only error or off result.
     */
    fun severityFor(
        strictness: Strictness,
        error: Strictness,
        warn: Strictness = error
    ): RuleConfig {
        val severity = when {
            strictness >= error -> LintSeverity.error
            strictness >= warn -> LintSeverity.warn
            else -> LintSeverity.off
        }
        return RuleConfig.SeverityOnly(severity)
    }

    fun apply(
        input: LintContext,
        config: RuleConfig
    )
}
