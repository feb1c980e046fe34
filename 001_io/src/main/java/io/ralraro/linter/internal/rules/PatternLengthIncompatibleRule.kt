/*
 * Reports schemas whose minLength or maxLength no string matching their pattern can satisfy. apply
 * visits every schema of the document through SchemaUtils.walkSchemas, and checkPatternLengths
 * compares the limits against the shortest and longest match lengths estimated by
 * parseRegexLengths. Patterns that parseRegexLengths cannot read return null, so those schemas
 * produce no report.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaUtils
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class PatternLengthIncompatibleRule : LintRule {
    override fun configFor(strictness: Strictness): RuleConfig =
        super.severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override val ruleId: String = "pattern-length-incompatible"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.Ralraro

    /**
     * max is null when a match has no upper length, either because the pattern lacks an anchor or
     * because it holds an open {n,} repeat.
     */
    private data class RegexLengthBounds(val min: Long, val max: Long?)

    override fun apply(context: LintContext, config: RuleConfig) {
        val example = context.syntaxModel.getDocument() ?: return

        SchemaUtils.walkSchemas(example) { schema, path ->
            checkPatternLengths(context, config, schema, path)
        }
    }

    private fun checkPatternLengths(
        context: LintContext,
        config: RuleConfig,
        schema: JsonNode,
        path: List<Any>
    ) {
        val pattern = schema.path("pattern").asText(null) ?: return
        val bounds = parseRegexLengths(pattern) ?: return
        // An absent or non-numeric limit becomes null and skips its check below.
        val minLength = schema.path("minLength").let { if (it.isNumber) it.asLong() else null }
        val maxLength = schema.path("maxLength").let { if (it.isNumber) it.asLong() else null }

        // Example: ^a{2,3}$ gives bounds 2..3, so minLength 5 exceeds the max of 3 and is
        // reported; with an unbounded max this check never fires.
        if (minLength != null && bounds.max != null && minLength > bounds.max) {
            context.reportProblem(ruleId, config,
                message = "longest pattern generation is shorter than minLength of $minLength\nminLength $minLength cannot be greater than the length of longest possible string that matches regex $pattern",
                location = SourceLocation(context.semanticModel.document.source, "${SchemaUtils.toJsonPointer(path)}/pattern")
            )
        }

        // Example: ^[ab]{4}$ gives a min of 4, so maxLength 3 is reported.
        if (maxLength != null && bounds.min > maxLength) {
            context.reportProblem(ruleId, config,
                message = "shortest pattern generation is longer than maxLength of $maxLength\nmaxLength $maxLength cannot be less than the length of shortest possible string that matches regex $pattern",
                location = SourceLocation(context.semanticModel.document.source, "${SchemaUtils.toJsonPointer(path)}/pattern")
            )
        }
    }

    // Conservative parser for simple anchored piecewise regex patterns
    // Returns null when it sees syntax it cannot interpret safely
    private fun parseRegexLengths(pattern: String): RegexLengthBounds? {
        // Anchors are stripped from the core text, while anchored records separately whether both
        // were present.
        val core = pattern.removePrefix("^").removeSuffix("$")
        // Without both anchors the pattern can match inside a longer string.
        val anchored = pattern.startsWith("^") && pattern.endsWith("$") && pattern.length > 1

        // Treat a simple character class like [abc] as one char
        val collapsed = core.replace(Regex("\\[[^]]+]"), "X")

        // If unsupported regex syntax remains, do not infer
        if (collapsed.contains(Regex("[()|*+?\\\\]"))) return null

        var minLength = 0L
        var maxLength = 0L
        // A pattern not anchored at both ends can match inside longer text, so its max is unknown
        // from the start.
        var unbounded = !anchored
        var currentIndex = 0

        // Matches any single character, including a collapsed class X, followed by {n}, {n,} or
        // {n,m}; group 2 is n, group 3 the comma part, and group 4 is m.
        val quantifiedChar = Regex("(.)\\{(\\d+)(,(\\d+)?)?}")
        quantifiedChar.findAll(collapsed).forEach { matchResult ->
            val literal = collapsed.substring(currentIndex, matchResult.range.first)
            minLength += literal.length
            maxLength += literal.length

            val minRepeat = matchResult.groupValues[2].toLong()
            val hasMax = matchResult.groupValues[3].isNotEmpty()
            val maxRepeat = matchResult.groupValues[4].takeIf { it.isNotEmpty() }?.toLong()

            // Example: a{2,5} adds 2 to min and 5 to max, a{3} adds 3 to both, and a{2,} adds 2 to
            // min and marks max unbounded.
            minLength += minRepeat
            if (!hasMax) {
                maxLength += minRepeat
            } else if (maxRepeat != null) {
                maxLength += maxRepeat
            } else {
                unbounded = true
            }

            currentIndex = matchResult.range.last + 1
        }

        // Example: ^ab[xy]{1,2}c$ collapses to abX{1,2}c; ab adds 2, X{1,2} adds 1 to 2, and the
        // trailing c adds 1, giving bounds 4..5.
        val trailingLiteral = collapsed.substring(currentIndex)
        minLength += trailingLiteral.length
        maxLength += trailingLiteral.length
        return RegexLengthBounds(minLength, if (unbounded) null else maxLength)
    }
}
