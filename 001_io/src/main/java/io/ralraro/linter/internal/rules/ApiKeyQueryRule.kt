/*
 * Reports every security scheme declared with type `apiKey` and carried in the query string.
 * `collectSecuritySchemes` reads schemes from the raw syntax document under both
 * `components/securitySchemes` and `securityDefinitions`, pairing each scheme with its name and a
 * location that points at its container section. `apply` checks each triple and reports at the
 * container location extended by the scheme's name.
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

internal class ApiKeyQueryRule : LintRule {
    override val ruleId: String = "no-apikey-in-query-parameters"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.C

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        collectSecuritySchemes(context).forEach { (name, scheme, location) ->
            if (scheme.path("type").asText() == "apiKey" && scheme.path("in").asText() == "query") {
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "ApiKey credentials should not be used in query parameter.",
                    location = location.child(name),
                )
            }
        }
    }

    private fun collectSecuritySchemes(context: LintContext): List<Triple<String, JsonNode, SourceLocation>> {
        // With no parsed document there is nothing to scan, and no problem is reported.
        val document = context.syntaxModel.getDocument() ?: return emptyList()

        // `takeIf(JsonNode::isObject)` turns a missing section, or one that is not an object, into
        // null, and the final concatenation replaces that with an empty sequence.
        val openApi3Schemes = document.path("components").path("securitySchemes")
            .takeIf(JsonNode::isObject)
            ?.properties()
            ?.asSequence()
            ?.map { (key, value) ->
                Triple(key, value, SourceLocation(context.semanticModel.document.source, "#/components/securitySchemes"))
            }

        // Both sections are read whatever the document version, so a document holding both yields
        // schemes from each, with the OpenAPI 3 ones listed first.
        val swaggerSchemes = document.path("securityDefinitions")
            .takeIf(JsonNode::isObject)
            ?.properties()
            ?.asSequence()
            ?.map { (key, value) ->
                Triple(key, value, SourceLocation(context.semanticModel.document.source, "#/securityDefinitions"))
            }

        return ((openApi3Schemes ?: emptySequence()) + (swaggerSchemes ?: emptySequence())).toList()
    }
}
