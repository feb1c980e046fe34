/*
 * Flags successful responses with a body whose headers do not include Content-Type, reporting at
 * the response's headers location. Unlike the Content-Language check, a response with no headers
 * at all is still checked and reported.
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

internal class ContentTypeResponseRule: LintRule {
    override val ruleId: String = "content-type-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        // Both COMPLETE and LENIENT are handed to severityFor, which decides how they shape the
        // severity returned for the given strictness.
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        SchemaCollector.collectResponses(lintContext.semanticModel).forEach { responseRef ->
            val statusCode = responseRef.statusCode
            // A status such as 201 passes this filter, while 204, 404 and default do not.
            if (!statusCode.startsWith("2") || statusCode == "204") return@forEach
            val contentMap = responseRef.response.content ?: emptyMap()
            // A null content map and an empty one both mean no body, so nothing is checked.
            if (contentMap.isEmpty()) return@forEach

            if (!hasHeader(responseRef.response, "Content-Type")) {
                lintContext.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Successful responses with body should define `Content-Type` header.",
                    location = responseRef.location.child("headers"),
                )
            }
        }
    }
}
