/*
 * Checks the syntax model's paths. An empty path set produces a single problem anchored at the
 * root document pointer `#` and ends the rule. Otherwise every path whose template contains an
 * empty `{}` placeholder is reported at that path's location.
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

internal class PathDeclarationRule : LintRule {
    override val ruleId: String = "path-declaration-must-exist"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R
    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)

    override fun apply(data: LintContext, config: RuleConfig) {
        if (data.syntaxModel.getPaths().isEmpty()) {
            data.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "API specification must have at least one path defined.",
                location = SourceLocation(data.semanticModel.document.source, "#")
            )
            // Because the rule returns here, an empty specification gets only the missing-paths
            // problem.
            return
        }

        // The substring `{}` must appear exactly as written, so `/a/{}/b` is reported, while `/a/{
        // }/b` with a space is not.
        data.syntaxModel.getPaths().filter { "{}" in it.path }.forEach { path ->
            data.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Path parameter declarations must be non-empty. `{}` is invalid.",
                location = path.location
            )
        }
    }
}
