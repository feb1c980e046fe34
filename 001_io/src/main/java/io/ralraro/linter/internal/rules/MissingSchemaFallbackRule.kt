/*
 * Works in two passes over the same lintContext and config. First, for each operation from the
 * syntax model, it resolves the operation node and checks request body media types. It then hands
 * the node to checkResponses, which splits each response into checkResponseContent and
 * checkResponseHeaders. Second, it walks the whole document through
 * SchemaUtils.invokeIfSchemaObject, where checkArrayItems handles array schemas. First-pass
 * locations are built from the operation's location, and second-pass locations come from JSON
 * pointers.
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
import io.ralraro.linter.internal.model.SourceLocation

/**
 * Reports places where a missing schema makes Ralraro fall back to an empty schema. These are
 * request and response media types, response headers, and array schemas without "items".
 */
internal class MissingSchemaFallbackRule : LintRule {
    override val ruleId: String = "missing-schema-fallback"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig =
        severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        val operations = lintContext.syntaxModel.getOperations()
        for (triple in operations) {
            // Operations whose location does not resolve are skipped without affecting the others.
            val operationNode = lintContext.syntaxModel.resolveNode(triple.location) ?: continue
            // path returns a missing node instead of null, so chaining through an absent
            // requestBody is safe and the isObjectNode check below simply fails.
            val requestBodyNode = operationNode.path("requestBody")
            val requestContent = requestBodyNode.path("content")
            if (SchemaUtils.isObjectNode(requestContent)) {
                for ((mediaType, mediaTypeNode) in requestContent.properties()) {
                    // Non-object media type entries are skipped. A "schema" key with a null value
                    // still counts as present, because has tests only for the key.
                    if (SchemaUtils.isObjectNode(mediaTypeNode) && !mediaTypeNode.has("schema")) {
                        lintContext.reportProblem(
                            ruleId,
                            config,
                            "No schema property defined under mediaType $mediaType, defaulting to empty schema",
                            triple.location.child("requestBody").child("content").child(mediaType)
                        )
                    }
                }
            }

            // Responses are checked per operation, after its request body, so reports come in
            // request-then-response order.
            checkResponses(lintContext, operationNode, triple, config)
        }

        // If no document is available, the operation reports already made stand and only the array
        // pass is skipped.
        val root = lintContext.syntaxModel.getDocument() ?: return
        SchemaUtils.invokeIfSchemaObject(root) { schemaNode, path ->
            checkArrayItems(lintContext, config, schemaNode, path)
        }
    }

    /**
     * Each status entry is checked for content and headers independently, so one response can
     * produce reports from both.
     */
    private fun checkResponses(
        lintContext: LintContext,
        operationNode: JsonNode,
        triple: SyntaxOperationEntry,
        config: RuleConfig
    ) {
        val responsesNode = operationNode.path("responses")
        if (!SchemaUtils.isObjectNode(responsesNode)) {
            return
        }

        for ((status, responseNode) in responsesNode.properties()) {
            if (!SchemaUtils.isObjectNode(responseNode)) {
                continue
            }

            val content = responseNode.path("content")
            if (SchemaUtils.isObjectNode(content)) {
                checkResponseContent(lintContext, content, triple.location, status, config)
            }

            val headers = responseNode.path("headers")
            if (SchemaUtils.isObjectNode(headers)) {
                checkResponseHeaders(lintContext, headers, triple.location, status, config)
            }
        }
    }

    /**
     * Expression body over forEach; return@forEach ends only the current media type, acting as
     * continue.
     */
    private fun checkResponseContent(
        lintContext: LintContext,
        content: JsonNode,
        basePath: SourceLocation,
        status: String,
        config: RuleConfig
    ) = content.properties().forEach { (mediaType, mediaTypeNode) ->
        if (!SchemaUtils.isObjectNode(mediaTypeNode) || mediaTypeNode.has("schema")) {
            return@forEach
        }
        lintContext.reportProblem(
            ruleId,
            config,
            "No schema property defined under mediaType $mediaType, defaulting to empty schema",
            basePath.child("responses").child(status).child("content").child(mediaType)
        )
    }

    /**
     * A header counts as defined if it has either schema or content. The message omits the header
     * name, which the location carries instead.
     */
    private fun checkResponseHeaders(
        lintContext: LintContext,
        headers: JsonNode,
        basePath: SourceLocation,
        status: String,
        config: RuleConfig
    ) {
        for ((headerName, headerNode) in headers.properties()) {
            if (!SchemaUtils.isObjectNode(headerNode)) {
                continue
            }

            if (!headerNode.has("schema") && !headerNode.has("content")) {
                lintContext.reportProblem(
                    ruleId,
                    config,
                    "No schema defined, defaulting to empty schema",
                    basePath.child("responses").child(status).child("headers").child(headerName)
                )
            }
        }
    }

    /**
     * Only a type that reads as the exact text "array" is checked. An absent type reads as null
     * and a list such as ["array","null"] reads as empty text, so both are skipped. The parameters
     * test compares each path segment as a string, so a schema property literally named parameters
     * also excludes everything below it.
     */
    private fun checkArrayItems(context: LintContext, config: RuleConfig, schemaNode: JsonNode, path: List<Any>) {
        val typeText = schemaNode.path("type").asText(null)
        if (typeText != "array") {
            return
        }

        // Array schemas anywhere under "parameters" are not checked here
        if (path.map { it.toString() }.contains("parameters")) return

        if (schemaNode.has("items")) return

        // The location comes from the walk path's JSON pointer, so it points at the array schema
        // itself.
        context.reportProblem(
            ruleId,
            config,
            "No items schema defined for array schema defaulting to empty schema",
            SourceLocation(context.semanticModel.document.source, SchemaUtils.toJsonPointer(path))
        )
    }
}
