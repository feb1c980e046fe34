/*
 * Flags successful responses that carry a body and declare headers but do not declare
 * Content-Language. Responses come from SchemaCollector over the semantic model. Each one is
 * filtered in turn before the header lookup through hasHeader, and a miss is reported at the
 * response's headers location.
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

internal class ContentLanguageResponseRule: LintRule {
    override val ruleId: String = "content-language-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        SchemaCollector.collectResponses(lintContext.semanticModel).forEach { responseRef ->
            val statusCode = responseRef.statusCode
            // Only status codes starting with 2 count, and 204 is excluded; for example 200 and
            // 2XX pass, while 204, 301 and default are skipped.
            if (!statusCode.startsWith("2") || statusCode == "204") return@forEach
            val contentMap = responseRef.response.content ?: emptyMap()
            if (contentMap.isEmpty()) return@forEach
            val headerMap = responseRef.response.headers ?: emptyMap()
            // A response with no headers map, or an empty one, is skipped, so the rule only fires
            // when some other header is already declared.
            if (headerMap.isEmpty()) return@forEach

            if (!hasHeader(responseRef.response, "Content-Language")) {
                lintContext.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Successful responses with body and headers should define `Content-Language`.",
                    location = responseRef.location.child("headers"),
                )
            }
        }
    }
}
