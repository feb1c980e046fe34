/*
 * Flags every path item whose path contains an HTTP method name in a literal segment, reporting
 * one problem per path with the first verb found. apply reads the splitIntoWords option and passes
 * each path key to findHttpVerb, which drops empty segments and whole-segment placeholders before
 * checking. Without splitIntoWords the check is a plain substring test, so a segment like "budget"
 * matches "get"; with it, only whole words count.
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

internal class NoHttpVerbsInPaths : LintRule {
    override val ruleId = "no-http-verbs-in-paths"
    override val maturity = RuleMaturityLevel.gold
    override val category = LintCategory.OPERATIONS
    override val context = LintScope.R

    /**
     * List order decides which verb is reported when one segment contains several.
     */
    private val httpVerbs = listOf("get", "head", "post", "put", "patch", "delete", "options", "trace")
    /**
     * matches() needs the whole segment to be one {name}, so "user{id}" is still checked for
     * verbs.
     */
    private val pathParamPattern = Regex("\\{[^}]+}")

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        for (pathItem in context.syntaxModel.findNodesByType(OpenApiNodeKind.PATH_ITEM)) {
            val path = pathItem.key ?: continue
            // Only a Detailed config carries this option; any value other than true, or a config
            // of another kind, leaves substring mode on.
            val splitIntoWords = (config as? RuleConfig.Detailed)?.options?.get("splitIntoWords") == true
            val verb = findHttpVerb(path, splitIntoWords) ?: continue
            context.reportProblem(ruleId, config, "path `$path` should not contain http verb $verb", pathItem.location)
        }
    }

    private fun findHttpVerb(path: String, splitIntoWords: Boolean): String? {
        val segments = path.split('/')
            .filter { it.isNotBlank() }
            .filterNot { pathParamPattern.matches(it) }

        segments.forEach { segment ->
            val verb = if (splitIntoWords) {
                // Split camelCase / PascalCase boundaries as well as '-' and '_' into separate words
                val words = segment
                    .split(Regex("(?<=[A-Z])(?=[A-Z][a-z])|(?<=[a-z0-9])(?=[A-Z])|[-_]"))
                    .filter { it.isNotBlank() }
                    .map { it.lowercase() }
                // Whole-word match: "getUserById" becomes get, user, by, id and yields get, while
                // "budget" stays one word and yields nothing.
                httpVerbs.firstOrNull { it in words }
            } else {
                val lowered = segment.lowercase()
                // Substring match: "output" yields put and "budget" yields get.
                httpVerbs.firstOrNull { it in lowered }
            }

            // The first segment holding a verb wins, and later segments are not examined.
            if (verb != null) return verb
        }
        return null
    }
}
