/*
 * Reports post, put and patch operations with no requestBody key, only for documents whose
 * top-level openapi field starts with "3.". Each operation is resolved back to its raw node so the
 * key can be tested; an unresolvable node is skipped silently.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class RequestBodyDefinedRule : LintRule {
    override val ruleId: String = "request-body-defined"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val root = context.syntaxModel.getDocument()
        // A missing document or openapi field yields an empty string, which fails the prefix test,
        // so for example a "2.0" document gets no problems.
        val openApiVersion = root?.path("openapi")?.asText("") ?: ""
        if (!openApiVersion.startsWith("3.")) {
            return
        }

        // Method names are matched case-sensitively against the lowercase set.
        context.syntaxModel.getOperations()
            .filter { it.method in setOf("post", "put", "patch") }
            .forEach { operation ->
            val operationNode = context.syntaxModel.resolveNode(operation.location) ?: return@forEach
            // has is true even for requestBody: null, so any present key satisfies the rule.
            if (operationNode.has("requestBody")) {
                return@forEach
            }

            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "requestBody must be defined for put, post and patch operations.",
                location = operation.location,
            )
        }
    }

}
