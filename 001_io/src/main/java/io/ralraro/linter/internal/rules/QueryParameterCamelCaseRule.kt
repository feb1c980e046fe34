/*
 * Flags query parameters whose names are not camelCase, collecting component parameters, each
 * path's parameters and each operation's own parameters into one list. Unnamed and non-query
 * parameters are skipped, and each failing definition is reported once at its name node.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class QueryParameterCamelCaseRule : LintRule {
    override val ruleId: String = "query-parameter-camel-case"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // Insertion-ordered set of source-and-pointer keys already reported; it is created per
        // apply call, so repeats are only suppressed within one run.
        val seen = linkedSetOf<String>()

        // Order is components, then path-level, then operation-level parameters, so the first
        // occurrence of a shared definition is the one that gets reported.
        val parameters =
            buildList {
                addAll(context.syntaxModel.getComponentParameters())
                context.syntaxModel.getPaths().forEach { path ->
                    addAll(context.syntaxModel.getPathParameters(path.path))
                }
                context.syntaxModel.getOperations().forEach { operation ->
                    addAll(operation.parameters)
                }
            }

        parameters.forEach { parameter ->
            val name = parameter.name ?: return@forEach
            if (parameter.`in` != "query") {
                return@forEach
            }

            // Example: "pageSize" and "q" match, "page_size" fails on the underscore and
            // "PageSize" fails on its uppercase first letter.
            if (camelCaseRegex.matches(name)) {
                return@forEach
            }

            // The same parameter may be reached through several paths; report it once.
            val key = "${parameter.location.source.absoluteRef}#${parameter.location.pointer}"
            // add returns false when the key is already in the set, which is what skips the
            // repeat.
            if (!seen.add(key)) {
                return@forEach
            }

            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Query parameter `$name` should use camelCase.",
                location = parameter.location.child("name"),
            )
        }
    }

    private companion object {
        val camelCaseRegex: Regex = Regex("^[a-z][a-zA-Z0-9]*$")
    }
}
