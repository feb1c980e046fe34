/*
 * Reports operation nodes from the syntax model whose "responses" object has no key starting with
 * "4", pointing at the "responses" child. It reads the raw JSON nodes, so a non-object operation,
 * a missing "responses" field or a non-object "responses" value is skipped without a report.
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

internal class Operation4xxResponseRule : LintRule {
    override val ruleId: String = "operation-4xx-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R
    private val message: String = "Operation must have at least one `4XX` response."

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.RECOMMENDED)

    override fun apply(
        lintContext: LintContext,
        ruleConfig: RuleConfig,
    ) {
        lintContext.syntaxModel.findNodesByType(OpenApiNodeKind.OPERATION).forEach {
            if (it.node.isObject) {
                val responses = it.node.get("responses") ?: return@forEach
                if (!responses.isObject) return@forEach
                // This is a prefix match on key names, so "404" and "4XX" count but "default" does
                // not. An empty responses object has no keys and is reported, unlike in the 2xx
                // rule, which skips operations that have no response codes.
                val has4xx = responses.fieldNames().asSequence().any { code -> code.startsWith("4") }

                if (!has4xx) {
                    reportProblem(
                        context = lintContext,
                        ruleId = ruleId,
                        config = ruleConfig,
                        message = message,
                        location = it.location.child("responses"),
                    )
                }
            }
        }
    }
}
