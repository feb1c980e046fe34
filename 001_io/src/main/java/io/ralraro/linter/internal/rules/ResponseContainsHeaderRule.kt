/*
 * Reports responses that lack the headers required by the rule's "names" option, which maps a
 * status code or its class wildcard to header names. Each collected response is looked up first by
 * its own code and then by the wildcard from ResponseCodeWildcard. Each required name that is
 * missing yields one problem, located at the response's headers.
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

internal class ResponseContainsHeaderRule : LintRule {
    override val ruleId = "response-contains-header"
    override val maturity = RuleMaturityLevel.silver
    override val category = LintCategory.OPERATIONS
    override val context = LintScope.R

    override fun configFor(strictness: Strictness) = severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        // Status code (or wildcard such as "2XX") -> required header names
        val names = (config.options["names"] as? Map<*, *>)
            ?.mapKeys { it.key.toString() }
            ?.mapValues { (it.value as? List<*>)?.map { item -> item.toString() } ?: emptyList() }
            ?: emptyMap()
        val responses = SchemaCollector.collectResponses(lintContext.semanticModel)

        for (response in responses) {
            val statusCode = response.statusCode
            // An exact key wins over the wildcard: with {"200": [A], "2XX": [B]}, a 200 response
            // needs only A while a 201 needs only B.
            val headers = names[statusCode] ?: names[ResponseCodeWildcard.toStatusWildcard(statusCode)] ?: emptyList()

            for (headerName in headers) {
                val presentHeaders = response.response.headers.orEmpty()
                // Names are compared case-insensitively, so a required "X-Rate" is satisfied by
                // "x-rate"; a response without a headers map counts as having none.
                val isPresent = presentHeaders.keys.any { it.equals(headerName, ignoreCase = true) }

                if (isPresent) continue

                reportProblem(
                    lintContext,
                    ruleId,
                    config,
                    "Response object must contain a \"$headerName\" header.",
                    response.location.copy(pointer = response.location.pointer + "/headers")
                )
            }
        }
    }
}
