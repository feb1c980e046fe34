/*
 * Reports parameters that repeat the same `name` + `in` pair, checked at two levels: each path
 * item's shared parameters and each operation's own parameters list. apply runs the path pass
 * first, then the operation pass. Each pass hands one list to findDuplicateParameters, which
 * returns one ParameterId per repeated pair. The matching report method then emits one problem per
 * pair, with the level named in the message. Path-level problems point at the path item itself;
 * operation-level problems point at its `parameters` child.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.SyntaxParameterEntry
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class ParameterUniqueRule : LintRule {
    override val ruleId: String = "operation-parameters-unique"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        lintContext.syntaxModel.getPaths().forEach forEach@{ pathItem ->
            reportRepeatedPathParameters(
                parameters = lintContext.syntaxModel.getPathParameters(pathItem.path),
                location = pathItem.location,
                lintContext = lintContext,
                config = config
            )
        }

        lintContext.syntaxModel.getOperations().forEach forEach@{ operation ->
            reportRepeatedOperationParameters(
                parameters = operation.parameters,
                location = operation.location.child("parameters"),
                lintContext = lintContext,
                config = config
            )
        }
    }

    private fun reportRepeatedPathParameters(
        parameters: List<SyntaxParameterEntry>,
        location: SourceLocation,
        lintContext: LintContext,
        config: RuleConfig
    ) {
        // One problem is reported per repeated pair, not per repeat: three `id` query parameters
        // give a single report.
        findDuplicateParameters(parameters).forEach { (name, parameterIn) ->
            lintContext.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Paths must have unique `name` + `in` parameters. Repeats of `in:${parameterIn}` + `name:${name}`.",
                location = location
            )
        }
    }

    /**
     * This method differs from the path variant only in message wording, so both levels flag pairs
     * by the same test.
     */
    private fun reportRepeatedOperationParameters(
        parameters: List<SyntaxParameterEntry>,
        location: SourceLocation,
        lintContext: LintContext,
        config: RuleConfig,
    ) {
        findDuplicateParameters(parameters).forEach { (name, parameterIn) ->
            lintContext.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Operations must have unique `name` + `in` parameters. Repeats of `in:${parameterIn}` + `name:${name}`.",
                location = location
            )
        }
    }

    /**
     * Parameters lacking either a `name` or an `in` are dropped before grouping and are never
     * reported. Example: [id/path, id/query, id/path] groups into {id/path: 2, id/query: 1}, so
     * only ParameterId(id, path) is returned.
     */
    private fun findDuplicateParameters(parameters: List<SyntaxParameterEntry>): List<ParameterId> {
        return parameters
            .mapNotNull { parameter ->
                val name = parameter.name ?: return@mapNotNull null
                // Matching is exact string equality, so `in: Query` and `in: query` form different
                // keys.
                val location = parameter.`in` ?: return@mapNotNull null
                ParameterId(name, location)
            }
            .groupBy { it }
            .filter { (_, parameter) -> parameter.size > 1 }
            .keys
            .toList()
    }

    /**
     * The component order, name first and then `in`, is what the destructuring in both report
     * methods relies on.
     */
    private data class ParameterId(
        val name: String,
        val `in`: String,
    )
}
