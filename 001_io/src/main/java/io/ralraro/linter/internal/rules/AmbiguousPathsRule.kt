/*
 * Flags any path template that could match the same URL as a path listed before it, with a `{...}`
 * segment matching anything on the other side. `apply` walks the paths in the order `getPaths`
 * returns them and keeps every visited path in `seen`. Each new path is tested against that list
 * with `pathsMatch`, and only the first earlier conflict is named in the report.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class AmbiguousPathsRule : LintRule {
    override val ruleId: String = "no-ambiguous-paths"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.STARTER)

    override fun apply(context: LintContext, config: RuleConfig) {
        // This is a list scanned with a predicate, because a conflict is a pattern match and not
        // plain equality, so the work grows with the square of the number of paths.
        val seen = mutableListOf<String>()
        context.syntaxModel.getPaths().forEach { operation ->
            val conflict = seen.firstOrNull { it.pathsMatch(operation.path) }
            if (conflict != null) {
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Paths should resolve unambiguously. Found two ambiguous paths: `$conflict` and `${operation.path}`.",
                    location = operation.location,
                )
            }
            // The path is added after the check so it is never compared with itself; a path that
            // already conflicted is still added and can be named again by later paths.
            seen += operation.path
        }
    }

    // Paths match when they have the same number of segments and each segment is equal or a path parameter on either side.
    private fun String.pathsMatch(other: String): Boolean {
        // Example: `/users/{id}` and `/users/me` both split into three parts starting with an
        // empty string, and the last pair matches because the left part is a parameter.
        val left = split('/')
        val right = other.split('/')

        if (left.size != right.size) {
            return false
        }

        return left.indices.all { index ->
            val leftPathParam = left[index].matches(Regex("^\\{.+}$"))
            val rightPathParam = right[index].matches(Regex("^\\{.+}$"))
            leftPathParam || rightPathParam || left[index] == right[index]
        }
    }
}
