/*
 * Reports post, put and patch operations in OpenAPI 3.x documents whose requestBody object sets
 * required to false. Each operation is resolved to its raw node, and the checks below peel off
 * every other case one by one before reportProblem is reached.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class RequestBodyRequiredRule : LintRule {
    override val ruleId: String = "request-body-required"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val root = context.syntaxModel.getDocument()
        val openApiVersion = root?.path("openapi")?.asText("") ?: ""
        if (!openApiVersion.startsWith("3.")) {
            return
        }

        context.syntaxModel.getOperations()
            .filter { it.method in setOf("post", "put", "patch") }
            .forEach { operation ->
            val operationNode = context.syntaxModel.resolveNode(operation.location) ?: return@forEach
            // path never returns null: a missing requestBody becomes a missing node whose isObject
            // is false, so the next check also covers absence.
            val requestBody = operationNode.path("requestBody")
            // A $ref object is still an object, but it has no required key of its own, so it falls
            // through to the non-boolean skip below.
            if (!requestBody.isObject) {
                return@forEach
            }

            // The string "true" is not boolean, so it fails here and is then skipped by the next
            // check rather than reported.
            if (requestBody.path("required").isBoolean && requestBody.path("required").asBoolean()) {
                return@forEach
            }

            // Only an explicit boolean `required: false` is reported.
            if (!requestBody.path("required").isBoolean) {
                return@forEach
            }

            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "requestBody must have the property 'required' to be 'true' for put, post and patch operations.",
                location = operation.location,
            )
        }
    }
}
