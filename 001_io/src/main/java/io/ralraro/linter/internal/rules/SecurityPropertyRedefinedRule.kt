/*
 * Finds parameters whose name and location collide with a header or query credential from the
 * security that applies to their operation. For each operation, collectSecurityRequirements picks
 * the operation's own security or the global one. parseSecurityScheme turns each referenced scheme
 * into a SecurityShape, which is compared with the path-level and operation-level parameters. Each
 * match is reported at the parameter's name pointer.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaUtils
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class SecurityPropertyRedefinedRule: LintRule {
    override val ruleId: String = "security-property-redefined"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SECURITY
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {

        val root = context.syntaxModel.getDocument() ?: return
        val securitySchemes = root.path("components").path("securitySchemes")
        // Without a securitySchemes object no reference can be resolved, so nothing is reported.
        if (!SchemaUtils.isObjectNode(securitySchemes)) return
        val operations = context.syntaxModel.getOperations()
        operations.forEach { operation ->
            val operationNode = context.syntaxModel.resolveNode(operation.location) ?: return@forEach
            val effectiveSecurity = collectSecurityRequirements(root, operationNode)
            if (effectiveSecurity.isEmpty()) return@forEach
            // Path-level parameters and the operation's own are both checked, so a matching name
            // present at both levels yields a report for each.
            val operationParameters = (context.syntaxModel.getPathParameters(operation.path) + operation.parameters)
            if (operationParameters.isEmpty()) return@forEach
            // Each requirement object's keys are scheme names, e.g. [{"key": []}, {"oauth":
            // ["read"]}] gives [key, oauth]. A name repeated across requirements is checked once
            // per occurrence.
            val effectiveRequirements = effectiveSecurity.flatMap { requirement ->
                requirement.fieldNames().asSequence().toList()
            }
            effectiveRequirements.forEach { reference ->
                val scheme = parseSecurityScheme(securitySchemes[reference]) ?: return@forEach
                operationParameters.forEach { parameter ->
                    if (parameter.`in` == scheme.`in` && (parameter.name ?: "").equals(scheme.name, ignoreCase = true)) {
                        val caption = if (scheme.`in` == "header") "header parameter" else "query parameter"
                        // For example, ~1{a}~1{b} inside the pointer becomes ~1{a}/{b}. Matches do
                        // not overlap, so in ~1{a}~1{b}~1{c} only the first pair changes.
                        val parameterLocation = parameter.location.pointer + "/name"
                        // Turn the escaped separator between two path template segments back into '/'
                        val pointer = parameterLocation.replace("(~1\\{[^/]+})~1(\\{[^/]+})".toRegex(), "$1/$2")
                        context.reportProblem(
                            ruleId = ruleId,
                            config = config,
                            message = "Found $caption with same name as ${scheme.label}",
                            location = SourceLocation(
                                source = context.semanticModel.document.source,
                                pointer = pointer
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Operation-level security wins whenever it is an array, even an empty one, which leaves no
     * requirements and so skips the operation. The global array is used only when the operation
     * has none.
     */
    private fun collectSecurityRequirements(root: JsonNode, operation: JsonNode): List<JsonNode> {
        val operationSecurity = operation.path("security")
        if (operationSecurity.isArray) return operationSecurity.toList()
        val globalSecurity = root.path("security")
        return if (globalSecurity.isArray) globalSecurity.toList() else emptyList()
    }

    /**
     * Type and scheme are lowercased first, so apiKey matches. oauth2 and http bearer or basic map
     * to the Authorization header, and apiKey in header or query maps to its named parameter.
     * Every other scheme, and an apiKey without a name, yields null.
     */
    private fun parseSecurityScheme(
        scheme: JsonNode?,
    ): SecurityShape? {
        if (scheme == null || !SchemaUtils.isObjectNode(scheme)) return null
        val type = scheme.path("type").asText("").lowercase()
        val schemeName = scheme.path("scheme").asText("").lowercase()
        if (type == "oauth2" || (type == "http" && (schemeName == "bearer" || schemeName == "basic"))) {
            val label = if (schemeName == "basic") "Basic Auth" else "Bearer Authorization"
            return SecurityShape("header", "Authorization", label)
        }
        if (type == "apikey") {
            if (scheme.path("in").asText("").lowercase() == "header") {
                val header = scheme.path("name").asText(null) ?: return null
                return SecurityShape("header", header, "header api-key security scheme \"$header\"")
            }
        }
        if (type == "apikey") {
            if (scheme.path("in").asText("").lowercase() == "query") {
                val header = scheme.path("name").asText(null) ?: return null
                return SecurityShape("query", header, "query api-key security scheme \"$header\"")
            }
        }
        return null
    }

    /**
     * Holds where the credential travels, the parameter name it occupies, and the wording used in
     * the report.
     */
    private data class SecurityShape(
        val `in`: String,
        val name: String,
        val label: String,
    )
}
