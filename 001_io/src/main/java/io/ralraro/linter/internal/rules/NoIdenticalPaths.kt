/*
 * Reports each path that collides with an earlier one once path parameter names are ignored. apply
 * walks getPaths in order and turns each path into a normalised key. The first path seen for a key
 * is stored, and every later path with that key is reported at its own location, naming the stored
 * one.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoIdenticalPaths : LintRule {
    override val ruleId = "no-identical-paths"
    override val maturity = RuleMaturityLevel.silver
    override val category = LintCategory.OPERATIONS
    override val context = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.RECOMMENDED, Strictness.STARTER)

    override fun apply(context: LintContext, config: RuleConfig) {
        val seen = mutableMapOf<String, String>()
        context.syntaxModel.getPaths().forEach { entry ->
            // Paths that differ only by path parameter names map to the same key
            val key = entry.path.replace(Regex("\\{.+?}"), "{VARIABLE}")
            val existing = seen[key]
            if (existing != null) {
                context.reportProblem(
                    ruleId,
                    config,
                    "The path already exists which differs only by path parameter name(s): `$existing` and `${entry.path}`.",
                    entry.location,
                )
            } else {
                // Only the first path per key is kept, so three colliding paths give two reports,
                // both naming the first.
                seen[key] = entry.path
            }
        }
    }
}
