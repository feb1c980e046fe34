/*
 * Reports every operation object, outside callbacks, whose `operationId` is missing, not text, or
 * blank. apply walks the syntax model's OPERATION nodes and skips nodes that are not objects. It
 * also skips any node whose pointer runs through `/callbacks/`, then reports each remaining
 * failure at the operation's `operationId` child location.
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

internal class OperationIdRequiredRule : LintRule {
    override val ruleId: String = "operation-operationId"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R

    private val description: String = "Operation object should contain `operationId` field."

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.STARTER)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        lintContext.syntaxModel.findNodesByType(OpenApiNodeKind.OPERATION).forEach forEach@{ operation ->
            if (!operation.node.isObject) return@forEach
            // Operations declared inside callbacks are not checked.
            if (operation.location.pointer?.contains("/callbacks/") == true) return@forEach
            // A value that is not text counts as absent, so `operationId: 42` is reported just
            // like a missing field.
            val operationId = operation.node["operationId"]?.takeIf { it.isTextual }?.asText()
            // isNullOrBlank also rejects whitespace-only ids, so `"  "` is reported.
            if (!operationId.isNullOrBlank()) return@forEach

            // The location names the `operationId` child even when that key does not exist, so the
            // problem points at where the field belongs.
            lintContext.reportProblem(
                ruleId = ruleId,
                config = config,
                message = description,
                location = operation.location.child("operationId")
            )
        }
    }
}
