/*
 * Checks how querystring parameters are used in each parameter set, and only for OpenAPI 3.2
 * documents. Each path's own parameters are checked alone and then together with each of that
 * path's operations' parameters, so a conflict among path-level parameters is reported again for
 * every operation at that path. Within a set, every querystring parameter after the first is
 * flagged. If querystring and query parameters appear together, each of them is flagged.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.entries.SyntaxParameterEntry
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

@Suppress("unused")
internal class QueryStringParametersRule : LintRule {
    override val ruleId = "spec-querystring-parameters"
    override val maturity = RuleMaturityLevel.baseline
    override val category = LintCategory.PARAMETERS
    override val context = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.STARTER)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        // Documents of any other specification version produce no reports.
        if (lintContext.semanticModel.document.version != OpenApiSpecVersion.OAS3_2) return

        val model = lintContext.syntaxModel

        for (path in model.getPaths()) {
            val pathParams = model.getPathParameters(path.path)

            checkQueryStringParameters(pathParams, lintContext, config)

            for (op in model.getOperations().filter { it.path == path.path }) {
                // Path parameters come first in the combined list, so when the path already has a
                // querystring parameter, the operation's own one is the duplicate that gets
                // flagged.
                checkQueryStringParameters(pathParams + op.parameters, lintContext, config)
            }
        }
    }

    private fun checkQueryStringParameters(
        parameters: List<SyntaxParameterEntry>,
        lintContext: LintContext,
        config: RuleConfig
    ) {
        val querystringParameters = parameters.filter { it.`in` == "querystring" }
        val queryParameters = parameters.filter { it.`in` == "query" }

        if (querystringParameters.size > 1) {
            // The first querystring parameter in list order is not reported; with three of them,
            // two reports are made.
            for (parameter in querystringParameters.drop(1)) {
                lintContext.reportProblem(
                    ruleId,
                    config,
                    "Parameters with `in: querystring` should be defined only once per path/operation parameter set.",
                    location = parameter.location
                )
            }
        }

        // Both sides are reported, so one querystring parameter and two query parameters give
        // three reports from this step.
        if (querystringParameters.isNotEmpty() && queryParameters.isNotEmpty()) {
            for (parameter in queryParameters) {
                lintContext.reportProblem(
                    ruleId,
                    config,
                    "Parameters with `in: query` cannot be used together with `in: querystring` in the same operation/path parameter set.",
                    location = parameter.location
                )
            }
            for (parameter in querystringParameters) {
                lintContext.reportProblem(
                    ruleId,
                    config,
                    "Parameters with `in: querystring` cannot be used together with `in: query` in the same operation/path parameter set.",
                    location = parameter.location
                )
            }
        }
    }
}
