/*
 * Checks header parameters named x-request-id, matched without regard to case, and reports any
 * whose schema format is set to something other than uuid. The parameters from the semantic model
 * are filtered, then deduplicated, and each one left is reported.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class RequestIdUuidRule : LintRule {
    override val ruleId = "x-request-id-uuid-format"
    override val maturity = RuleMaturityLevel.gold
    override val category = LintCategory.PARAMETERS
    override val context = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.LENIENT)

    /**
     * Only this rule's configFor passes a single strictness level to severityFor.
     */
    override fun apply(context: LintContext, ruleConfig: RuleConfig) {
        // distinctBy keys on the source absoluteRef joined to the pointer with "#", so each
        // parameter location is reported at most once.
        context.semanticModel
            .parameters()
            .filter { parameter ->
                parameter.parameter.getIn() == "header" && parameter.parameter.name.equals("x-request-id", ignoreCase = true)
            }.filter { parameter ->
                val format = parameter.parameter.schema?.format

                // A null or empty format passes. The comparison is exact, so "UUID" is reported
                // even though the header name match ignores case.
                !format.isNullOrEmpty() && format != "uuid"
            }.distinctBy { it.location.source.absoluteRef + "#" + it.location.pointer }
            .forEach {
                // The location points at schema/format under the parameter, and reportOn passes
                // along the entry's from value.
                context.reportProblem(
                    ruleId = ruleId,
                    config = ruleConfig,
                    message = "If the x-request-id header parameter specifies a format, it must be uuid.",
                    location = it.location.child("schema").child("format"),
                    reportOn = it.from,
                )
            }
    }
}
