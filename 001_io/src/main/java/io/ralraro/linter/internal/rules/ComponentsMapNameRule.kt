/*
 * Checks each key under every components section against a fixed character pattern and reports
 * every key that fails. Keys arrive from SchemaCollector.componentKeys as section-to-keys pairs,
 * and each report points at the key through a pointer built from its section and name.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class ComponentsMapNameRule : LintRule {
    override val ruleId = "spec-components-invalid-map-name"
    override val maturity = RuleMaturityLevel.baseline
    override val category = LintCategory.METADATA
    override val context = LintScope.R

    override fun configFor(strictness: Strictness) = severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)

    override fun apply(context: LintContext, config: RuleConfig) {
        // Allows only letters, digits, dots, hyphens and underscores, with at least one character.
        // For example, "User.v1" passes, while "User Profile" fails on its space and an empty key
        // fails.
        val expression = "^[a-zA-Z0-9.\\-_]+\$"
        // The pattern is compiled once per run rather than once per key.
        val regex = expression.toRegex()
        SchemaCollector.componentKeys(context.semanticModel.document).forEach { (section, keys) ->
            keys.forEach { key ->
                if (!regex.matches(key)) {
                    // The message quotes the pattern source text, so it reads the same as the
                    // expression above.
                    reportProblem(
                        context,
                        ruleId,
                        config,
                        "The map key in $section \"$key\" does not match the regular expression \"$expression\"",
                        SourceLocation(context.semanticModel.document.source, "#/components/$section/$key"),
                    )
                }
            }
        }
    }
}
