/*
 * Reports operations that lack a usable `summary`. Each node the syntax model indexes as an
 * operation is checked only if it is an object. Its summary text is read, and when it is blank a
 * problem is reported at the operation's `summary` child with the wording held in the message
 * field.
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

internal class OperationSummaryRule : LintRule {
    override val ruleId: String = "operation-summary"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R
    /**
     * Kept as a field because every report from this rule uses the same wording.
     */
    private val message = "Operation object should contain `summary` field."

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.RECOMMENDED, Strictness.STARTER)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val operations = context.syntaxModel.findNodesByType(OpenApiNodeKind.OPERATION)

        operations.forEach { indexedOperation ->
            if (!indexedOperation.node.isObject) return@forEach

            val operationSummary = indexedOperation.node.get("summary")
            // A missing, non-text or blank summary is reported
            val summaryText = operationSummary?.takeIf { it.isTextual }?.asText().orEmpty()
            if (summaryText.isNotBlank()) return@forEach
            // The location names the `summary` child even when that field is absent.
            val loc = indexedOperation.location.child("summary")
            reportProblem(
                context,
                ruleId,
                config,
                message,
                loc
            )
        }
    }
}
