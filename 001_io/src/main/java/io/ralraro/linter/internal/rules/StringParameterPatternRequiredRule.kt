/*
 * Reports string parameters and string schema properties that declare neither a pattern nor a
 * format. Parameters from the semantic model pass through a chain of filters. They are then
 * de-duplicated by source reference plus pointer and reported at schema/pattern, with reportOn set
 * to the entry's from value. Properties from getSchemaPropertyLocations are tested directly on
 * their schema fields, without de-duplication or a location filter. The helper functions are
 * private top-level functions, so identically named helpers in other files of the package do not
 * clash.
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

internal class StringParameterPatternRequiredRule : LintRule {
    override val ruleId: String = "string-parameter-pattern-required"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    /**
     * distinctBy runs after the filters and keeps the first entry for each key, so a parameter
     * reached more than once is reported once.
     */
    override fun apply(context: LintContext, config: RuleConfig) {
        context.semanticModel
            .parameters()
            .asSequence()
            .filter(::isFilterableParameter)
            .filter(::isStringParameter)
            .filter(::lacksPattern)
            .filter(::lacksFormat)
            .distinctBy(::locationOf)
            .forEach { parameter ->
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "String parameters should define a pattern or format.",
                    location = parameter.location.child("schema").child("pattern"),
                    reportOn = parameter.from
                )
            }

        // Unlike the parameter branch, properties are not de-duplicated, so a property returned
        // twice is reported twice.
        getSchemaPropertyLocations(context)
            .filter { it.schema.type == "string" }
            .filter { it.schema.pattern.isNullOrBlank() }
            .filter { it.schema.format.isNullOrBlank() }
            .forEach { located ->
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "String properties should define a pattern or format.",
                    location = located.location.child("pattern")
                )
            }
    }
}

private fun isFilterableParameter(parameter: ParameterEntry): Boolean {
    // An entry must have a non-blank path and an `in` value of exactly query, path, header or
    // cookie. Any other value, or null, is excluded.
    return parameter.path.isNotBlank() && parameter.parameter.`in` in setOf("query", "path", "header", "cookie")
}

private fun isStringParameter(parameter: ParameterEntry): Boolean {
    // A null schema gives a null type, so parameters without a schema never reach lacksPattern or
    // lacksFormat.
    return parameter.parameter.schema?.type == "string"
}

private fun lacksPattern(parameter: ParameterEntry): Boolean {
    // A blank pattern such as "  " counts as missing, just like null.
    return parameter.parameter.schema?.pattern.isNullOrBlank()
}

private fun lacksFormat(parameter: ParameterEntry): Boolean {
    return parameter.parameter.schema?.format.isNullOrBlank()
}

private fun locationOf(parameter: ParameterEntry): String {
    // The key joins the absolute source reference and the pointer with "#". Two entries at the
    // same spot in the same source therefore collapse into one report.
    return "${parameter.location.source.absoluteRef}#${parameter.location.pointer}"
}
