/*
 * Flags every collected response that has a body but declares no Content-Type header, and points
 * at that response's headers section. Responses come from the semantic model through
 * SchemaCollector, and the header lookup is left to HeaderChecks.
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

internal class HeaderRequiredForContentTypeResponseRule : LintRule {
    override val ruleId: String = "header-required-for-content-type-response"
    override val category = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C
    override val maturity = RuleMaturityLevel.gold

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        SchemaCollector.collectResponses(context.semanticModel).forEach { response ->
            val content = response.response.content ?: emptyMap<String, Any>()
            // A 204 status, or a missing or empty content map, means there is no body, so no
            // header is expected. The status is compared as the exact string "204", so a "2XX"
            // range key is not exempted.
            if (response.statusCode == "204" || content.isEmpty()) return@forEach
            if (!HeaderChecks.hasHeader(response.response, "Content-Type")) {
                reportProblem(context, ruleId, config,
                    "Responses with body should define `Content-Type` header.",
                    location = response.location.child("headers")
                )
            }
        }
    }
}
