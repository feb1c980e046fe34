/*
 * Contract for engine rules: an id, a category for usage tags, and a lint pass.
 */
package io.ralraro.linter.internal.engine

import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.licensing.RuleCategory
import io.ralraro.linter.internal.model.LintProblem

internal interface LintRule {
    val id: String
    val category: RuleCategory

    fun lint(context: LintContext): List<LintProblem>
}
