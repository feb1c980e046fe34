/*
 * Flags OpenAPI paths that contain a literal segment that looks singular. Options from a detailed
 * RuleConfig can leave the last segment out of the check and list exempt segments. Remaining
 * segments, minus templated ones, are tested with isSingular, and only the first failing segment
 * of each path is reported at the path item's location.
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

internal class PathSegmentPluralRule : LintRule {
    override val ruleId = "path-segment-plural"
    override val maturity = RuleMaturityLevel.gold
    override val category = LintCategory.OPERATIONS
    override val context = LintScope.R

    private val irregularPlurals = setOf("men", "women", "children", "people", "teeth", "feet", "geese", "mice")

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(context: LintContext, config: RuleConfig) {
        // Any config other than RuleConfig.Detailed yields no options, so the last segment is
        // checked and no exceptions apply.
        val options = (config as? RuleConfig.Detailed)?.options.orEmpty()
        // Only a boolean true turns this on; the string "true" does not.
        val ignoreLast = options["ignoreLastPathSegment"] == true
        // Entries are compared by their string form, and a value that is not a list is ignored.
        val exceptions = (options["exceptions"] as? List<*>)?.mapNotNull { it?.toString() }.orEmpty()

        context.syntaxModel.findNodesByType(OpenApiNodeKind.PATH_ITEM)
            .mapNotNull { node ->
                val key = node.key.orEmpty()
                var segments = key.removePrefix("/")
                    .split("/")
                    .filter { it.isNotBlank() }
                // With this set, "/users/{id}/profile" is checked as "users" and "{id}" only, so
                // "profile" is not reported.
                if (ignoreLast && segments.isNotEmpty()) {
                    segments = segments.dropLast(1)
                }
                // For "/user/{id}/orders", "{id}" is skipped and "user" is the first singular
                // segment, giving a single problem.
                segments.filterNot { it.matches(Regex("^\\{.+}$")) || it in exceptions }
                    .firstOrNull { isSingular(it) }
                    ?.let { it to node }
            }
            .forEach { (segment, node) ->
                context.reportProblem(
                    ruleId,
                    config,
                    "path segment `$segment` should be plural.",
                    node.location,
                )
            }
    }

    // Heuristic: a lettered segment longer than one char that is not an irregular plural and lacks a trailing "s".
    private fun isSingular(segment: String): Boolean =
        segment.length > 1 &&
            segment.lowercase() !in irregularPlurals &&
            !segment.endsWith("s") &&
            segment.any { it.isLetter() }
}
