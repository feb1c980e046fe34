/*
 * Checks that each 3xx response other than 304 declares a Location header, going through the
 * responses SchemaCollector gathers from the semantic model. A missing header is reported at the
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

internal class Redirect3xxLocationRule : LintRule {
    override val ruleId: String = "3xx-no-link-location"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // Status codes are strings, so the prefix test admits "301", "302" and also a range key
        // such as "3XX", while "200" or "default" are skipped; "304" Not Modified is exempt
        // because it does not redirect.
        SchemaCollector.responses(context.semanticModel).forEach { response ->
            if (!response.statusCode.startsWith("3") || response.statusCode == "304") {
                return@forEach
            }

            // A response that has the header is not inspected further.
            if (HeaderChecks.hasHeader(response.response, "Location")) {
                return@forEach
            }

            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "3xx redirect responses should define `Location` header.",
                location = response.location.child("headers"),
            )
        }
    }
}
