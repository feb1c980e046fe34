/*
 * Checks that the HTTP methods under each path appear in a configured order. apply reads an
 * optional "order" list from a detailed config and falls back to DEFAULT_ORDER. For each path,
 * collectVerbs returns its method keys in source order, and apply keeps only those in the active
 * order. It then compares each neighbouring pair and reports the later verb whenever it ranks
 * before the one in front of it.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.entries.SyntaxPathEntry
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation
import java.util.Locale

internal class HttpVerbsOrderRule : LintRule {
    override val ruleId: String = "path-http-verbs-order"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(context: LintContext, config: RuleConfig) {
        // A config that is not Detailed, or an "order" option that is missing or not a list, falls
        // back to DEFAULT_ORDER.
        val customOrder = (config as? RuleConfig.Detailed)?.options?.get("order") as? List<String> ?: DEFAULT_ORDER

        context.syntaxModel.getPaths().forEach { pathEntry ->
            val methods = collectVerbs(context, pathEntry)
                .filter { it in customOrder }
            // Only adjacent pairs are compared, so for keys post, get the index of get (0) is
            // below post (2) and get is reported.
            methods.zipWithNext().forEach { (current, next) ->
                if (customOrder.indexOf(next) < customOrder.indexOf(current)) {
                    context.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "Operation http verbs must be ordered.",
                        location = SourceLocation(pathEntry.location.source, "${pathEntry.location.pointer}/$next")
                    )
                }
            }
        }
    }

    private fun collectVerbs(context: LintContext, pathEntry: SyntaxPathEntry): List<String> {
        // An unresolvable path node yields no verbs and therefore no reports for that path.
        val pathItem = context.syntaxModel.resolveNode(pathEntry.location) ?: return emptyList()
        return buildList {
            pathItem.properties().forEach { (key) ->
                val current = key.lowercase(Locale.ROOT)
                // Keys are lowercased first, so "GET" counts as get, and keys outside
                // DEFAULT_ORDER are never collected, even if the custom order lists them.
                if (current in DEFAULT_ORDER || current == "query") {
                    add(current)
                }
            }
        }
    }

    private companion object {
        val DEFAULT_ORDER: List<String> = listOf(
            "get", "head", "post", "put", "patch", "delete", "options", "query", "trace"
        )
    }
}
