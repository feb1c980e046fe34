/*
 * This rule checks only operations of kind PATH from the semantic model. It resolves each
 * operation's raw node and walks the keys of its responses object. Each key that is neither
 * "default" nor made only of digits is reported at responses/<key>, and the other keys pass
 * silently.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.EntryKind
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class InvalidOperationStatusRule : LintRule {
    override val ruleId: String = "invalid-operation-status"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(ctx: LintContext, config: RuleConfig) {
        ctx.semanticModel.operations().asSequence()
            .filter { it.kind == EntryKind.PATH }
            .forEach { operation ->
                val node = ctx.syntaxModel.resolveNode(operation.location) ?: return@forEach
                val responses = node.path("responses")
                // An operation with a missing responses key, or with responses that is not an
                // object, is skipped.
                if (!responses.isObject) return@forEach

                responses.properties()?.forEach { (statusCode, _) ->
                    if (statusCode == "default" || statusCode.all { it.isDigit() }) return@forEach

                    reportProblem(
                        context = ctx,
                        ruleId = ruleId,
                        config = config,
                        message = "Expected status codes to be numbers or default, but \"$statusCode\" was found, defaulting to 'default'",
                        location = operation.location.child("responses").child(statusCode)
                    )
                }
            }
    }
}
