/*
 * Reports Content-Type declared as a header in two places of each operation. The first is among
 * its header parameters, gathered from the path level and the operation itself. The second is
 * among the header names of every response. Both checks compare names case-insensitively and
 * report once per matching declaration, pointing at the parameter's own location or at the
 * response header's path under the operation.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaUtils
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

/**
 * Report content-type declared as a header param on an operation or response (which it shouldn't be, per the OAS spec).
 */
internal class ContentTypeHeaderDeclaredRule : LintRule {
    override val ruleId: String = "content-type-header-declared"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        context.syntaxModel.getOperations().forEach { operation ->
            val pathParameters = context.syntaxModel.getPathParameters(operation.path) + operation.parameters
            pathParameters.forEach { parameter ->
                if (parameter.`in` != "header") return@forEach
                // A parameter without a name becomes an empty string, which never matches.
                val name = parameter.name.orEmpty()
                if (!name.equals("content-type", ignoreCase = true)) return@forEach

                reportProblem(
                    context,
                    ruleId,
                    config,
                    "Content-Type should not be declared as a header per OAS standards",
                    parameter.location
                )
            }

            // If the operation's location does not resolve to a node, the response check is
            // skipped for it, though any parameter reports above have already been made.
            val node = context.syntaxModel.resolveNode(operation.location) ?: return@forEach
            node.path("responses").takeIf(SchemaUtils::isObjectNode)?.let { responses ->
                responses.properties()?.forEach { (status, responseNode) ->
                    if (!SchemaUtils.isObjectNode(responseNode)) return@forEach
                    // A response without `headers` gives a missing node whose field names are
                    // empty, so it reports nothing; "Content-Type" and "content-type" both match
                    // here.
                    responseNode.path("headers").fieldNames().asSequence()
                        .filter { it.isContentTypeHeader() }
                        .forEach { reportProblem(
                            context,
                            ruleId,
                            config,
                            "Content-Type should not be declared as a header per OAS standards",
                            operation.location.child("responses").child(status).child("headers").child(it)
                        ) }
                }
            }
        }
    }

    private fun String.isContentTypeHeader(): Boolean = equals("content-type", ignoreCase = true)
}
