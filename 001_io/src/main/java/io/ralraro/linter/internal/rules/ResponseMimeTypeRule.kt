/*
 * Reports response mime types that are not in the "allowedValues" option; without that list the
 * rule does nothing. For OAS2 documents it reads the "produces" arrays on the document root and on
 * each operation, and points each problem at the offending array element. For other versions it
 * checks the key of each media type node. A key counts when it sits under response content outside
 * webhooks and callbacks, or under request body content inside them.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.config.OpenApiSpecVersion
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.entries.IndexedOpenApiNode
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class ResponseMimeTypeRule : LintRule {
    override val ruleId = "response-mime-type"
    override val maturity = RuleMaturityLevel.baseline
    override val category = LintCategory.OPERATIONS
    override val context = LintScope.R

    override fun configFor(strictness: Strictness) = severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(lintContext: LintContext, config: RuleConfig) {
        // An empty list still passes this check, so every mime type found is then reported.
        val allowedValues = (config.options["allowedValues"] as? List<*>)?.map { it.toString() } ?: return
        val allowedValuesSet = allowedValues.toSet()

        if (lintContext.semanticModel.document.version == OpenApiSpecVersion.OAS2) {
            lintContext.syntaxModel.findNodesByTypes(OpenApiNodeKind.DOCUMENT, OpenApiNodeKind.OPERATION).forEach { node ->
                checkProducesMimeTypes(node, allowedValuesSet, lintContext, config)
            }
        } else {
            val mediaTypeNodes = lintContext.syntaxModel.findNodesByType(OpenApiNodeKind.MEDIA_TYPE)
            mediaTypeNodes.forEach {
                if (!isBodyContentPointer(it.location.pointer)) return@forEach

                val mimeType = it.key ?: return@forEach
                if (mimeType in allowedValuesSet) return@forEach
                reportProblem(lintContext, ruleId, config, "Mime type \"$mimeType\" is not allowed", it.location)
            }
        }
    }

    private fun checkProducesMimeTypes(
        node: IndexedOpenApiNode,
        allowedValues: Set<String>,
        lintContext: LintContext,
        config: RuleConfig
    ) {
        // A non-object node, a missing "produces" and a non-array "produces" are skipped without a
        // report, as are non-text elements below.
        if (!node.node.isObject) return
        val producesNode = node.node.get("produces") ?: return
        if (!producesNode.isArray) return
        producesNode.forEachIndexed { index, element ->
            if (!element.isTextual) return@forEachIndexed
            val mimeType = element.asText() ?: return@forEachIndexed
            if (mimeType in allowedValues) return@forEachIndexed
            reportProblem(lintContext, ruleId, config, "Mime type \"$mimeType\" is not allowed", node.location.child("produces").child(index))
        }
    }

    // Request bodies count only inside webhooks/callbacks; responses only outside them
    private fun isBodyContentPointer(pointer: String?): Boolean {
        // A pointer that normalizes to null never counts.
        val normalizedPointer = SourceLocation.normalizePointer(pointer) ?: return false
        val isWebhookOrCallback = normalizedPointer.startsWith("#/webhooks/") || normalizedPointer.startsWith("#/x-webhooks/") || "/callbacks/" in normalizedPointer
        // Example: "#/webhooks/ping/post/requestBody/content/application~1json" counts, while the
        // same path under "#/paths/~1a/post/requestBody/content/" does not.
        if ("/requestBody/content/" in normalizedPointer) return isWebhookOrCallback
        // "#/paths/~1a/get/responses/200/content/text~1plain" counts, but the same segments under
        // a "/callbacks/" path do not.
        return "/responses/" in normalizedPointer && "/content/" in normalizedPointer && !isWebhookOrCallback
    }
}
