/*
 * Reports 204 responses that declare a `Content-Type` header. It walks every response that
 * `SchemaCollector` gathers from the semantic model. For each response whose status code is "204"
 * it asks `HeaderChecks` whether the header is defined, and it reports at the response's `headers`
 * field.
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

internal class NoContentType204Rule : LintRule {
    override val ruleId: String = "204-no-content-type"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        SchemaCollector.responses(context.semanticModel).forEach { response ->
            if (response.statusCode == "204" && HeaderChecks.hasHeader(response.response, "Content-Type")) {
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "204 responses should not define `Content-Type` header.",
                    location = response.location.child("headers"),
                )
            }
        }
    }
}
