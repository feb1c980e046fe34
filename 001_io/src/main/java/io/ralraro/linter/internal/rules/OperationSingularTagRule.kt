/*
 * Reports operations whose `tags` array holds more than one entry. The rule asks the syntax model
 * for every node indexed as an operation, skips any that is not an object, and passes each
 * offending one to reportProblem with a location pointing at its `tags` child. The config passed
 * in comes from severityFor with the current strictness and two strictness levels.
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

internal class OperationSingularTagRule : LintRule {
    override val ruleId: String = "operation-singular-tag"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val operations = context.syntaxModel.findNodesByType(OpenApiNodeKind.OPERATION)

        operations.forEach { indexedOperation ->
            if (!indexedOperation.node.isObject) return@forEach

            val operationTags = indexedOperation.node.get("tags")
            // A missing tags field, a non-array value, or an array of zero or one entries passes;
            // for example two tags give size 2 and a report, while one tag gives size 1 and none.
            if (operationTags == null || !operationTags.isArray || operationTags.size() <= 1) return@forEach
            reportProblem(
                context,
                ruleId,
                config,
                "Operation `tags` object should have only one tag.",
                indexedOperation.location.child("tags")
            )
        }
    }
}
