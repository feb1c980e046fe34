/*
 * Reports operations whose non-blank `operationId` repeats one already seen.
 * findDuplicateOperationIds takes the operation entries from the syntax model, drops those without
 * an id, groups the rest by id and keeps only groups of two or more. apply then reports every
 * entry after the first in each group, at that entry's `operationId` location. For example, three
 * operations sharing `getUser` produce two problems.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.SyntaxOperationEntry
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class OperationIdUniqueRule : LintRule {
    override val ruleId: String = "operation-operationId-unique"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R

    private val description: String = "Every operation must have a unique `operationId`."

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        // Destructuring the data class yields the id and its `entries` list, kept in the order
        // getOperations returned them.
        findDuplicateOperationIds(lintContext).forEach { (operationId, operations) ->
            // The first occurrence is accepted; every repeat is reported.
            operations.drop(1).forEach { operation ->
                lintContext.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = description,
                    location = operation.location.child("operationId")
                )
            }
        }
    }

    private fun findDuplicateOperationIds(lintContext: LintContext): List<DuplicateOperationId> {
        return lintContext.syntaxModel.getOperations()
            .filter { !it.operationId.isNullOrBlank() }
            .groupBy { it.operationId!! }
            .filter { (_, operations) -> operations.size > 1 }
            .map { (operationId, operations) -> DuplicateOperationId(operationId, operations) }
    }

    /**
     * Pairs an id with all entries that carry it; as built here, the list always holds at least
     * two entries.
     */
    private data class DuplicateOperationId(
        val operationId: String,
        val entries: List<SyntaxOperationEntry>
    )

}
