/*
 * Flags operations whose responses declare a Content-Type that the operation's own Accept header
 * parameter does not allow. For each operation, the accepted media types come from the enum values
 * of the Accept parameter's schema, and the response types come from the content keys of every
 * response. Each response type that no accepted type covers is reported at the operation's
 * location. Operations with no accepted values or no response content are skipped.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.NodeFilter
import io.ralraro.linter.internal.entries.OperationEntry
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaUtils
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

@Suppress("unused")
internal class AcceptResponseContentTypeRule : LintRule {
    override val ruleId = "accept-response-content-type-conflict"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.OPERATIONS
    override val context = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        val semanticModel = lintContext.semanticModel

        semanticModel.operations().forEach { operation ->
            val acceptedMediaTypes = acceptHeaderMediaTypes(lintContext, operation) ?: return@forEach
            if (acceptedMediaTypes.isEmpty()) return@forEach

            val responseContentTypes = responseContentTypes(lintContext, operation)
            if (responseContentTypes.isEmpty()) return@forEach

            val missingContentTypes =
                responseContentTypes.filter { contentType ->
                    acceptedMediaTypes.none { acceptedMediaType ->
                        matchesMediaType(acceptedMediaType, contentType)
                    }
                }

            if (missingContentTypes.isEmpty()) return@forEach

            // A type listed under two responses appears twice in the list and is reported twice.
            for (contentType in missingContentTypes) {
                lintContext.reportProblem(
                    ruleId,
                    config,
                    "Accept header values ${acceptedMediaTypes.joinToString(", ")} do not allow " +
                        "response Content-Type \"$contentType\"",
                    location = operation.location
                )
            }
        }
    }

    private fun acceptHeaderMediaTypes(lintContext: LintContext, operation: OperationEntry): Set<String>? {
        // Only the first header parameter named accept, in any letter case, is used; any later
        // ones are ignored.
        val acceptHeader =
            NodeFilter.filterNodes(lintContext, operation).firstOrNull { headerParameter ->
                headerParameter.parameter.getIn() == "header" &&
                    headerParameter.parameter.getName().equals("accept", ignoreCase = true)
            } ?: return null

        val headerNode = lintContext.syntaxModel.resolveNode(acceptHeader.location) ?: return null
        // When schema is absent, path returns a missing node rather than null, so the enum lookup
        // still runs on it.
        return SchemaUtils.getSchemaEnumValuesFromJson(headerNode.path("schema"))
    }

    private fun responseContentTypes(lintContext: LintContext, operation: OperationEntry): List<String> {
        val operationNode = lintContext.syntaxModel.resolveNode(operation.location) ?: return emptyList()
        val responses = operationNode.path("responses")
        if (!responses.isObject) return emptyList()

        // Collects the content keys of every response in document order and skips responses whose
        // content is absent or not an object; duplicates across responses are kept.
        return responses.properties().asSequence().flatMap { (_, responseNode) ->
            val content = responseNode.path("content")
            if (!content.isObject) return@flatMap emptySequence()
            content.fieldNames().asSequence()
        }.toList()
    }

    // An accepted type covers the response type when equal, when it is */*, or when it is a type/* range.
    private fun matchesMediaType(setType: String, responseType: String): Boolean {
        // Media type parameters after ';' are dropped and the case is folded, so
        // "Application/JSON; charset=utf-8" compares as "application/json".
        val normalizedSetType = setType.substringBefore(';').trim().lowercase()
        val normalizedResponseType = responseType.substringBefore(';').trim().lowercase()

        val setTypeParts = normalizedSetType.split('/')
        val responseTypeParts = normalizedResponseType.split('/')

        // A value that does not have exactly one slash, such as "json", can only match by plain
        // equality.
        if (setTypeParts.size != 2 || responseTypeParts.size != 2) {
            return normalizedSetType == normalizedResponseType
        }

        val (setPrimaryType, setSubType) = setTypeParts
        val (responsePrimaryType, responseSubType) = responseTypeParts

        if (normalizedSetType == "*/*" || normalizedResponseType == normalizedSetType) return true
        return setSubType == "*" &&
            setPrimaryType == responsePrimaryType &&
            responseSubType.isNotBlank()
    }
}
