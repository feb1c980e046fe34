/*
 * Reports string schema properties and string parameters that have no format unless they list enum
 * values; a pattern does not exempt them. Properties from getSchemaPropertyLocations are checked
 * first and reported at their format child. Parameters then go through the same
 * filter-and-de-duplicate chain used by the pattern rule, with lacksEnum in place of lacksPattern.
 * The parameter reports carry reportOn = parameter.from. The helpers are private to this file, so
 * their names may repeat those in other files of the package.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.ParameterEntry
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class StringSchemaFormatRequiredRule : LintRule {
    override val ruleId: String = "string-schema-format-required"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        getSchemaPropertyLocations(context)
            .filter { it.schema.type == "string" }
            .filter { it.schema.`enum`.isNullOrEmpty() }
            .filter { it.schema.format.isNullOrBlank() }
            .forEach { located ->
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "String properties should define a format.",
                    location = located.location.child("format")
                )
            }

        context.semanticModel
            .parameters()
            .asSequence()
            .filter(::isFilterableParameter)
            .filter(::isStringParameter)
            .filter(::lacksEnum)
            .filter(::lacksFormat)
            .distinctBy(::locationOf)
            .forEach { parameter ->
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "String parameters should define a format.",
                    location = parameter.location.child("schema").child("format"),
                    reportOn = parameter.from
                )
            }
    }
}

private fun isFilterableParameter(parameter: ParameterEntry): Boolean {
    // Only entries with a non-blank path and an `in` of query, path, header or cookie are checked.
    return parameter.path.isNotBlank() && parameter.parameter.`in` in setOf("query", "path", "header", "cookie")
}

private fun isStringParameter(parameter: ParameterEntry): Boolean {
    // Parameters without a schema have a null type and are dropped here.
    return parameter.parameter.schema?.type == "string"
}

private fun lacksEnum(parameter: ParameterEntry): Boolean {
    // A null schema or a null or empty enum list all count as lacking enum values.
    return parameter.parameter.schema?.`enum`.isNullOrEmpty()
}

private fun lacksFormat(parameter: ParameterEntry): Boolean {
    // A blank format string counts as missing, just like null.
    return parameter.parameter.schema?.format.isNullOrBlank()
}

private fun locationOf(parameter: ParameterEntry): String {
    // The key is the absolute source reference and the pointer joined by "#", which is the basis
    // for distinctBy above.
    return "${parameter.location.source.absoluteRef}#${parameter.location.pointer}"
}
