/*
 * Flags OpenAPI path keys whose literal segments are not kebab-case. Each PATH_ITEM node from the
 * syntax model is split into segments, and any path with an offending segment gets one problem at
 * the node's location.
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

internal class PathKebabCaseRule : LintRule {
    override val ruleId = "paths-kebab-case"
    override val maturity = RuleMaturityLevel.gold
    override val category = LintCategory.OPERATIONS
    override val context = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        // Nodes with a null key are dropped, so only keyed path items are checked; a bare "/"
        // yields no segments and passes.
        context.syntaxModel.findNodesByType(OpenApiNodeKind.PATH_ITEM)
            .mapNotNull { node -> node.key?.let { path -> path to node } }
            .forEach { (path, node) ->
                val segments = path.removePrefix("/").split("/").filter { it.isNotBlank() }
                // templated segments such as {id} are exempt
                val invalid = segments.any { segment ->
                    !segment.matches(Regex("^\\{.+}$")) && !segment.matches(Regex("^[a-z0-9-.]+$"))
                }
                // A segment passes if it is wholly braced or uses only lowercase letters, digits,
                // hyphens and dots; for "/userAccounts/{id}", "userAccounts" fails on its capitals
                // and the path is reported once.
                if (invalid) {
                    context.reportProblem(
                        ruleId,
                        config,
                        "`$path` does not use kebab-case.",
                        node.location,
                    )
                }
            }
    }
}
