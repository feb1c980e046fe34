/*
 * Checks each server variable that has an `enum`. The `enum` must be a non-empty array, and if a
 * `default` is set, the `enum` must contain it. The document is read straight from the root's
 * `servers` node, and every problem points at `#/servers` rather than at the variable.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class ServerVariableEmptyEnumRule : LintRule {
    override val ruleId: String = "no-server-variables-empty-enum"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.STARTER)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        val serversLocation = SourceLocation(lintContext.semanticModel.document.source, "#/servers")
        val root = lintContext.syntaxModel.getDocument() ?: return
        val servers = root["servers"] ?: return

        servers.forEach { server: JsonNode ->
            val variablesMap = server.path("variables").properties()
            for ((_, variable) in variablesMap) {
                val enumValues = variable["enum"]
                if (enumValues == null) continue

                // This check does not stop the loop, so the default check below still runs for a
                // bad `enum`.
                if (!enumValues.isArray || enumValues.isEmpty) {
                    reportProblem(context = lintContext, ruleId = ruleId, config = config, message = "Server variable with `enum` must be a non-empty array.", location = serversLocation)
                }

                val defaultValue = variable["default"] ?: continue
                // Containment compares JSON nodes by value. An `enum` of `["v1","v2"]` with
                // default "v3" is reported. An empty `enum` with default "v1" gets both messages.
                // So does a non-array `enum` with any default.
                if (enumValues.isArray && enumValues.contains(defaultValue)) continue

                reportProblem(context = lintContext, ruleId = ruleId, config = config, message = "Server variable define `enum` and `default`. `enum` must include default value", location = serversLocation)
            }
        }
    }
}
