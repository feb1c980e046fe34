/*
 * Reports string-typed values that lack maxLength, a non-blank pattern, or both, in two passes.
 * The first pass covers operation parameters in query, path, header or cookie. These are
 * deduplicated by source and pointer and located at their `schema` child. The second pass covers
 * schema properties from getSchemaPropertyLocations, each reported at the property's own location,
 * so parameter problems are always emitted before property problems.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class StringParameterLengthRule : LintRule {
    override val ruleId: String = "parameter-length-required"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.gold
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.C
    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(data: LintContext, config: RuleConfig) {
        // Entries with a blank path are excluded, as in selectQueryParameters.
        data.semanticModel.parameters()
            .filter { it.path.isNotBlank() && it.parameter.getIn() in setOf("query", "path", "header", "cookie") }
            .filter { it.parameter.getSchema()?.getType() == "string" }
            .filter {
                // Either gap triggers a report. maxLength 64 with no pattern is reported, and so
                // is a pattern with no maxLength; only both together pass.
                it.parameter.getSchema()?.getMaxLength() == null || it.parameter.getSchema()?.getPattern().isNullOrBlank()
            }
            .distinctBy { "${it.location.source.absoluteRef}#${it.location.pointer}" }
            .forEach { parameter ->
                data.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "String parameters should define maxLength and pattern.",
                    location = parameter.location.child("schema"),
                    reportOn = parameter.from
                )
            }
        // Properties are not deduplicated here, unlike parameters in the pass above.
        getSchemaPropertyLocations(data)
            .filter { it.schema.getType() == "string" }
            .filter {
                // This is the same either-missing test, applied directly to the property's own
                // schema.
                it.schema.getMaxLength() == null || it.schema.getPattern().isNullOrBlank()
            }
            .forEach { property ->
                data.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "String properties should define maxLength and pattern.",
                    location = property.location
                )
            }
    }
}
