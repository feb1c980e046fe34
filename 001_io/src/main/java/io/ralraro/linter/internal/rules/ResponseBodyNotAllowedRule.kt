/*
 * Reports responses that declare body content where isBodyForbidden says none may appear.
 * SchemaCollector.collectResponses supplies each response with its status code, owning operation
 * and location. The operation's method is lowercased before the check, and the report is placed at
 * the response's content child.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.EntryKind
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class ResponseBodyNotAllowedRule : LintRule {
    override val ruleId: String = "response-body-not-allowed"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        SchemaCollector.collectResponses(context.semanticModel).forEach { semanticResponse ->
            val statusCode = semanticResponse.statusCode
            // Lowercasing makes the comparison with "head" work for any casing of the method name.
            val method = semanticResponse.operation.method.name.lowercase()

            // Kind is passed along so that webhook responses can be excluded before any status
            // rule applies.
            if (!isBodyForbidden(statusCode, method, semanticResponse.operation.kind)) {
                return@forEach
            }

            val contentLocation = semanticResponse.location.child("content")
            val content = semanticResponse.response.content
            // Null content and an empty content map are both accepted; only a map with at least
            // one entry is reported.
            if (!content.isNullOrEmpty()) {
                reportProblem(
                    context = context,
                    ruleId = ruleId,
                    config = config,
                    message = "Response ${semanticResponse.statusCode} must not define body content",
                    location = contentLocation
                )
            }
        }
    }

    // Webhooks are skipped; HEAD responses and 204, 304 and 1xx statuses must carry no body.
    private fun isBodyForbidden(
        statusCode: String,
        method: String,
        kind: EntryKind
    ): Boolean {
        // This check comes first, so a webhook is never flagged, even for HEAD or 204.
        if (kind == EntryKind.WEBHOOK) return false
        if (method == "head") return true
        // These codes are compared as exact strings, so only the literal "204" and "304" match.
        if (statusCode == "204" || statusCode == "304") return true

        // Non-numeric codes such as "default" or "1XX" return false here. For example, "101"
        // becomes 101 and falls in the range, so it returns true.
        val numericStatus = statusCode.toIntOrNull() ?: return false
        // Only 1xx codes reach this range test as forbidden; other numeric codes such as 200
        // return false.
        return numericStatus in 100..199
    }
}
