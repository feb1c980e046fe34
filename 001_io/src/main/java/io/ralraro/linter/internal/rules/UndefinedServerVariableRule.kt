/*
 * Compares the `{name}` placeholders in each server `url` with the names in that server's
 * `variables`. A placeholder with no matching definition is reported at the `url`. Unless
 * `allowUnusedVariables` is `true`, a defined variable the `url` never uses is reported at that
 * variable.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.SyntaxServerEntry
import io.ralraro.linter.internal.entries.SyntaxServerVariableEntry
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import kotlin.text.MatchResult

internal class UndefinedServerVariableRule : LintRule {
    override val ruleId: String = "no-undefined-server-variable"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.R
    /**
     * The capture takes the non-empty text between braces, so "{}" is not a placeholder.
     */
    private val variablePattern: Regex = Regex("""\{([^}]+)}""")

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        val allowUnusedVariables = config.options["allowUnusedVariables"] == true

        lintContext.syntaxModel.getServers().forEach { server: SyntaxServerEntry ->
            val variablesInUrl = variablePattern.findAll(server.url.orEmpty()).map(::extractVariableName).toSet()
            val definedVariables = server.variables.map(SyntaxServerVariableEntry::name).toSet()

            val undefinedVariable = variablesInUrl.filterNot(definedVariables::contains)
            undefinedVariable.forEach { variable ->
                reportProblem(context = lintContext, ruleId = ruleId, config = config, message = "The `$variable` variable is not defined in the `variables` objects.", location = server.location.child("url"))
            }

            if (allowUnusedVariables) return@forEach

            val unusedVariables = definedVariables.filterNot(variablesInUrl::contains)
            unusedVariables.forEach { variable ->
                reportProblem(context = lintContext, ruleId = ruleId, config = config, message = "The `$variable` variable is not used in the server's `url` field.", location = server.variables.first { it.name == variable }.location)
            }
        }
    }

    /**
     * Group 1 is the placeholder name without its braces.
     */
    private fun extractVariableName(result: MatchResult): String = result.groupValues[1]
}
