/*
 * Flags response status codes on operations that are not in a fixed set of accepted codes. It
 * walks each operation from the syntax model and filters its response codes against that set, with
 * "default" always allowed. It reports each leftover code at that code's entry under responses.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class ResponseCodeInRangeRule : LintRule {
    override val ruleId: String = "response-code-in-range"
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT)
    }

    /**
     * Codes are compared as exact strings, so "302", range keys like "2XX" and codes with stray
     * characters all count as not listed.
     */
    private val standardCodes = setOf(
        "200", "201", "202", "204", "206", "207",
        "301", "303", "304",
        "400", "401", "403", "404", "405", "406", "408", "409", "410", "412", "413", "414", "415", "422", "423", "428", "429", "431",
        "500", "501", "503", "504",
    )

    override fun apply(context: LintContext, config: RuleConfig) {
        // One problem is reported per unlisted code, per operation; for example, a 302 response
        // gives a problem at responses/302.
        context.syntaxModel.getOperations().forEach { operation ->
            operation.responseCodes
                .filter { it !in standardCodes && it != "default" }
                .forEach { statusCode ->
                    context.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "Only listed response codes are allowed: 200, 201, 202, 204, 206, 207, 301, 303, 304, 400, 401, 403, 404, 405, 408, 409, 410, 412, 413, 414, 415, 422, 423, 428, 429, 431, 500, 501, 503, 504.",
                        location = operation.location.child("responses").child(statusCode),
                    )
                }
        }
    }
}
