/*
 * Reports any response whose status code starts with "2" and whose content has a media-type key
 * containing "problem+json", anchoring the problem at that response's `content` entry; it checks
 * every response that SchemaCollector gathers from the semantic model.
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

internal class ErrorJsonResponseRule : LintRule {
    override val ruleId: String = "not-error-json-response"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        SchemaCollector.collectResponses(context.semanticModel).forEach { entry ->
            val content = entry.response.content ?: emptyMap()
            // This is a plain text prefix test, so "200", "204" and "2XX" are all checked, while
            // "default", "404" and "5XX" are skipped.
            if (!entry.statusCode.startsWith("2")) return@forEach
            // A substring test on the key, so "application/problem+json; charset=utf-8" is also
            // caught. A response with no content falls back to an empty map and is never reported.
            if (content.keys.any { it.contains("problem+json") }) {
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "2xx responses should not use `application/problem+json`.",
                    location = entry.location.child("content"),
                )
            }
        }
    }
}
