/*
 * Reports each GET operation in the syntax tree that declares a requestBody, and points the
 * finding at that requestBody member. It scans every operation node and skips non-object nodes,
 * keys other than get, and any node whose pointer runs through a callbacks section. When the
 * onlyRequiredBody option is set to true, it also skips bodies not marked as required.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class GetRequestBodyDisallowedRule : LintRule {
    override val ruleId: String = "get-request-body-disallowed"
    override val category = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.C
    override val maturity = RuleMaturityLevel.gold

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        context.syntaxModel
            .findNodesByType(OpenApiNodeKind.OPERATION)
            .forEach { indexed ->
                if (!indexed.node.isObject) return@forEach
                // Lowercasing lets "GET" and "get" both match. A node without a key is skipped.
                val method = indexed.key?.lowercase() ?: return@forEach
                if (method != "get") return@forEach

                val inCallback = indexed.location.pointer?.contains("/callbacks/") == true
                if (inCallback) return@forEach

                val requestBody = indexed.node.get("requestBody") ?: return@forEach
                val onlyRequired = config.options["onlyRequiredBody"] == true
                // Under this option, only a body whose required member reads as true is reported.
                // A missing required member falls back to false, so the body is ignored.
                if (onlyRequired && !requestBody.path("required").asBoolean(false)) return@forEach

                reportProblem(context, ruleId, config,
                    "GET operations must not define a requestBody in OAS 3.x.x",
                    location = indexed.location.child("requestBody")
                )
            }
    }
}
