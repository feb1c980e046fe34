/*
 * Flags every schema collected from the semantic model whose type is exactly "number" but whose
 * format is not one of three accepted names, reporting at the schema's "format" child. Schemas of
 * any other type, including "integer", are never checked here.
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

internal class NumberFormatDefinedRule : LintRule {
    override val ruleId: String = "number-format-defined"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(
        lintContext: LintContext,
        ruleConfig: RuleConfig,
    ) {
        SchemaCollector.collectSchemas(lintContext.semanticModel).forEach {
            // A missing format is null, and null is not in the set, so an absent format is
            // reported the same way as an unlisted one; for example, format "int64" on a number
            // schema is reported, while "double" passes.
            if (it.schema.type == "number" && it.schema.format !in validFormats) {
                reportProblem(
                    context = lintContext,
                    ruleId = ruleId,
                    config = ruleConfig,
                    message = "Number schemas should define format `float`, `double` or `decimal`.",
                    location = it.location.child("format"),
                )
            }
        }
    }

    private companion object {
        val validFormats = setOf("float", "double", "decimal")
    }
}
