/*
 * For each operation, finds media types that differ from a Content-Type header pinned to one
 * value, first for the request body and then for each response. Both checks list the keys of a
 * `content` object and look for a header named Content-Type, ignoring case. They read that
 * header's schema through SchemaUtils.getJsonEnumValues and continue only when this yields exactly
 * one value. Every listed media type that is not exactly equal to that value is reported once.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.SyntaxOperationEntry
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaUtils
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

/**
 * Report Media Types that do not match the ones declared using Content-Type header. Content-Type header takes precedence.
 */
internal class ContentTypeOverridesMediaTypeRule : LintRule {
    override val ruleId: String = "content-type-header-overrides-media-type"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        context.syntaxModel.getOperations().forEach { operation ->
            checkRequestBody(context, config, operation)
            checkResponseHeaders(context, config, operation)
        }
    }

    private fun checkRequestBody(
        context: LintContext,
        config: RuleConfig,
        operation: SyntaxOperationEntry
    ) {
        val node = context.syntaxModel.resolveNode(operation.location) ?: return
        // `path` never returns null, so a missing requestBody or content reaches takeIf as a
        // missing node and gives an empty list.
        val contentTypes = node.path("requestBody").path("content").takeIf { it.isObject }
            ?.fieldNames()
            ?.asSequence()
            ?.toList()
            .orEmpty()
        if (contentTypes.isEmpty()) return

        // Only the first Content-Type header parameter is used, with path-level ones before
        // operation-level ones; later duplicates are ignored.
        val headerParameter = (context.syntaxModel.getPathParameters(operation.path) + operation.parameters)
            .firstOrNull { it.`in` == "header" && it.name.orEmpty().equals("content-type", ignoreCase = true) }
            ?: return
        val headerSchemaNode = context.syntaxModel.resolveNode(headerParameter.location) ?: return
        // No enum, or an enum with zero or several values, ends the check without any report.
        val headerType = getSchemaTypes(headerSchemaNode)?.singleOrNull() ?: return

        // Example: content keys application/json and text/plain with a header enum of just
        // application/json give one report, for text/plain, located at the header parameter.
        contentTypes.forEach { mediaType ->
            if (mediaType == headerType) return@forEach
            reportProblem(
                context,
                ruleId,
                config,
                "Media type \"$mediaType\" does not match the respective Content-Type header. Using the Content-Type header as an override",
                headerParameter.location
            )
        }
    }

    private fun checkResponseHeaders(
        context: LintContext,
        config: RuleConfig,
        operation: SyntaxOperationEntry
    ) {
        val node = context.syntaxModel.resolveNode(operation.location) ?: return
        val responses = node.path("responses").takeIf(SchemaUtils::isObjectNode) ?: return
        responses.properties()?.forEach { (statusCode, response) ->
            if (!SchemaUtils.isObjectNode(response)) return@forEach

            val contentTypes = response.path("content").takeIf { it.isObject }
                ?.fieldNames()
                ?.asSequence()
                ?.toList()
                .orEmpty()
            // Responses without content are skipped before their headers are read.
            if (contentTypes.isEmpty()) return@forEach

            val headers = response.path("headers").takeIf(SchemaUtils::isObjectNode) ?: return@forEach
            // As in the request check, only the first Content-Type header of a response counts,
            // and the report points at that header under this status code.
            headers.properties()?.firstOrNull {
                it.key.equals("content-type", ignoreCase = true)
            }?.let { (headerName, headerNode) ->
                val headerSchemaType = getSingleSchemaType(headerNode) ?: return@let
                contentTypes.forEach { contentType ->
                    if (contentType == headerSchemaType) return@forEach
                    reportProblem(
                        context,
                        ruleId,
                        config,
                        "Media type \"$contentType\" does not match the respective Content-Type header. Using the Content-Type header as an override",
                        operation.location.child("responses").child(statusCode).child("headers").child(headerName)
                    )
                }
            }
        }
    }

    private fun getSchemaTypes(node: JsonNode): Set<String>? = SchemaUtils.getJsonEnumValues(node.path("schema"))

    private fun getSingleSchemaType(node: JsonNode): String? = SchemaUtils.getJsonEnumValues(node.path("schema"))?.singleOrNull()
}
