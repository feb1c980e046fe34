/*
 * Reports schema "pattern" values that fail to compile as regular expressions. Schemas come from
 * SchemaCollector over the semantic model. Each one is resolved in the syntax tree, and its
 * pattern, if any, is compiled only to test it; the Regex is then discarded.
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
import java.util.regex.PatternSyntaxException

internal class InvalidRegexFormatRule : LintRule {
    override val ruleId: String = "invalid-regex-format"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        val stringSchemas = SchemaCollector.collectSchemas(lintContext.semanticModel)
        for (schemaInfo in stringSchemas) {
            val node = lintContext.syntaxModel.resolveNode(schemaInfo.location) ?: continue
            // An absent pattern gives a missing node, whose asText(null) is null, so the schema is
            // skipped.
            val patternText = node.path("pattern").asText(null) ?: continue

            try {
                // Validity follows java.util.regex syntax. For example, "[a-z" throws
                // PatternSyntaxException and is reported at the pattern key. Only that exception
                // is caught.
                Regex(patternText)
            } catch (e: PatternSyntaxException) {
                lintContext.reportProblem(
                    ruleId,
                    config, "Invalid Regex format",
                    schemaInfo.location.child("pattern")
                )
            }
        }
    }
}
