/*
 * Reports 201 responses that declare a Location or Link header. Responses come from
 * SchemaCollector over the semantic model, and only the exact status code 201 is examined. One
 * problem is reported per response at its headers location, even when both headers are present.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class NoLinkLocation201Rule : LintRule {
    override val ruleId: String = "201-no-link-location"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        // Severity is set per strictness level here rather than through severityFor: off for
        // STARTER, error for LENIENT and COMPLETE, and warn for RECOMMENDED and STRICT. The when
        // has no else branch, so a new Strictness value needs a branch here for this to compile.
        return when (strictness) {
            Strictness.STARTER -> RuleConfig.SeverityOnly(LintSeverity.off)
            Strictness.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.error)
            Strictness.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            Strictness.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            Strictness.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        SchemaCollector.collectResponses(lintContext.semanticModel).forEach { responseRef ->
            if (responseRef.statusCode != "201") return@forEach
            val headerMap = responseRef.response.headers ?: emptyMap()
            // Header names are matched ignoring case, so location or LINK keys also count.
            val hasLocationHeader = headerMap.keys.any { key -> key.equals("Location", ignoreCase = true) }
            val hasLinkHeader = headerMap.keys.any { key -> key.equals("Link", ignoreCase = true) }

            if (hasLocationHeader || hasLinkHeader) {
                lintContext.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "201 responses should not define `Location` or `Link` headers.",
                    location = responseRef.location.child("headers"),
                )
            }
        }
    }
}
