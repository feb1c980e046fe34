/*
 * Reports path parameters whose whole name equals a credential-like word, ignoring case. For each
 * path it gathers the parameters declared on the path itself and on every operation with exactly
 * that path string, keeps those with `in` set to `path`, and reports each match at its `name`
 * field.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class CredentialsInPathRule : LintRule {
    override val ruleId: String = "no-credentials-in-path-parameters"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        // Matching is whole-name equality, so `Client_Secret` is reported but `userPassword` is
        // not.
        val sensitiveNames = setOf(
            "secret",
            "client_secret",
            "token",
            "refresh_token",
            "id_token",
            "password",
            "apikey",
            "api-key",
            "API-KEY",
        )

        context.syntaxModel.getPaths().forEach { operation ->
            (context.syntaxModel.getPathParameters(operation.path) +
                context.syntaxModel.getOperations().filter { it.path == operation.path }.flatMap { it.parameters })
                .filter { parameter -> parameter.`in` == "path" }
                .filter { parameter -> sensitiveNames.any { it.equals(parameter.name, ignoreCase = true) } }
                .forEach { parameter ->
                    context.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "Security credentials should not be used in path parameter.",
                        location = parameter.location.child("name"),
                    )
                }
        }
    }
}
