/*
 * Flags request media types that are not in the configured allowedValues list. The rule does
 * nothing unless allowedValues is present as a list. For OAS2 documents it reads the consumes
 * arrays on the document root and on each operation. For other versions it walks the media type
 * nodes and keeps only those whose pointer marks them as request content. It reports one problem
 * per disallowed entry.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.entries.IndexedOpenApiNode
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class RequestMimeTypeRule : LintRule {
    override val ruleId: String = "request-mime-type"
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // Each entry is turned into a string with toString, so a numeric entry becomes its digits;
        // a missing option or one that is not a list ends the rule at once.
        val allowedValues =
            (config.options["allowedValues"] as? List<*>)?.map { it.toString() }?.toSet()
                ?: return

        if (context.semanticModel.document.version == OpenApiSpecVersion.OAS2) {
            context.syntaxModel.findNodesByTypes(
                OpenApiNodeKind.DOCUMENT,
                OpenApiNodeKind.OPERATION,
            ).forEach { node ->
                checkConsumes(node, allowedValues, context, config)
            }
            // OAS2 documents only get the consumes check; the media type walk below is skipped for
            // them.
            return
        }

        context.syntaxModel.findNodesByType(OpenApiNodeKind.MEDIA_TYPE).forEach { node ->
            if (!isMediaTypePointer(node.location.pointer.orEmpty())) {
                return@forEach
            }
            // The node's key is the media type name, such as "application/json"; a node with no
            // key is skipped.
            val mimeType = node.key ?: return@forEach
            if (mimeType in allowedValues) {
                return@forEach
            }
            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Mime type \"$mimeType\" is not allowed",
                location = node.location,
            )
        }
    }

    private fun checkConsumes(
        node: IndexedOpenApiNode,
        allowedValues: Set<String>,
        context: LintContext,
        config: RuleConfig,
    ) {
        // consumes is read only from object nodes; any other node is ignored.
        if (!node.node.isObject) {
            return
        }
        val consumes = node.node.get("consumes") ?: return
        if (!consumes.isArray) {
            return
        }
        // Non-text entries are skipped; each bad entry is reported at its own array index, e.g.
        // "<pointer>/consumes/1".
        consumes.forEachIndexed { index, mimeNode ->
            if (!mimeNode.isTextual) {
                return@forEachIndexed
            }
            val mimeType = mimeNode.asText() ?: return@forEachIndexed
            if (mimeType in allowedValues) {
                return@forEachIndexed
            }
            context.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Mime type \"$mimeType\" is not allowed",
                location = node.location.child("consumes").child(index),
            )
        }
    }

    // Request media types: parameter content anywhere, request bodies outside webhooks/callbacks,
    // and response content inside webhooks/callbacks (where the API is the caller).
    private fun isMediaTypePointer(pointer: String): Boolean {
        // Example: ".../post/requestBody/content/application~1json" is a request type, but under
        // "#/webhooks/newPet/post" it is not. There, ".../responses/200/content/..." is a request
        // type instead. A pointer that normalizePointer cannot handle counts as no match.
        val normalized = SourceLocation.normalizePointer(pointer) ?: return false
        val inWebhooks = normalized.startsWith("#/webhooks/") || normalized.startsWith("#/x-webhooks/") || normalized.contains("/callbacks/")
        // Parameter content counts as request content at any depth, inside webhooks and callbacks
        // too, so this check comes before the webhook test.
        if (normalized.contains("/parameters/") && normalized.contains("/content/")) {
            return true
        }
        if (normalized.contains("/requestBody/content/")) {
            return !inWebhooks
        }
        return normalized.contains("/responses/") && normalized.contains("/content/") && inWebhooks
    }
}
