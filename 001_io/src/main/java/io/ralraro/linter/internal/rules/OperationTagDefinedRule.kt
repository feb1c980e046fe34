/*
 * Checks that operations declare tags and that each tag appears in the top-level tags list. apply
 * first gathers declared names from every TAGS node into a set. It then walks the operations,
 * reporting those with no usable tags array and collecting (tag, operation) pairs for the rest.
 * Only after both passes is each pair checked against the set. A tag repeated on one operation is
 * collected once per occurrence, so it can be reported more than once.
 */
package io.ralraro.linter.internal.rules

import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.entries.IndexedOpenApiNode
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class OperationTagDefinedRule : LintRule {

    override val ruleId: String = "operation-tag-defined"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.OPERATIONS
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.COMPLETE, Strictness.LENIENT)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        val tagNames = mutableSetOf<String>()
        val operationTags = mutableListOf<Pair<String, IndexedOpenApiNode>>()

        context.syntaxModel.findNodesByType(OpenApiNodeKind.TAGS).forEach { entry -> collectTagNames(entry, tagNames) }
        context.syntaxModel.findNodesByType(OpenApiNodeKind.OPERATION).forEach { entry ->
            collectOperationTags(
                indexedOperation = entry,
                results = operationTags,
                context = context,
                config = config
            )
        }

        // Reports point at the operation, not the tag element. For example, an operation tagged
        // ["pets","x"] with only "pets" declared gets one report naming 'x'.
        operationTags.forEach { (tag, indexedOperation) ->
            if (tag !in tagNames) {
                reportProblem(
                    context,
                    ruleId,
                    config,
                    "Operation tag '$tag' must be declared in the top-level tags list.",
                    indexedOperation.location
                )
            }
        }
    }

    private fun collectTagNames(
        indexedTags: IndexedOpenApiNode,
        names: MutableSet<String>,
    ) {
        // A TAGS node that is not an array adds no names.
        if (!indexedTags.node.isArray) return

        indexedTags.node.forEach { tagNode ->
            val tagName = tagNode.get("name")?.asText().orEmpty()
            // Entries with a missing or blank `name` are skipped, and the set absorbs duplicate
            // declarations.
            if (tagName.isBlank()) return@forEach
            names += tagName
        }
    }

    private fun collectOperationTags(
        indexedOperation: IndexedOpenApiNode,
        results: MutableList<Pair<String, IndexedOpenApiNode>>,
        context: LintContext,
        config: RuleConfig,
    ) {
        if (!indexedOperation.node.isObject) return

        val operationTags = indexedOperation.node.get("tags")
        // Missing, non-array or empty tags are reported here, and the return keeps such operations
        // out of results.
        if (operationTags == null || !operationTags.isArray || operationTags.size() == 0) {
            reportProblem(
                context,
                ruleId,
                config,
                "Operation tags should be defined",
                indexedOperation.location
            )
            return
        }
        operationTags.forEach { tagNode ->
            val tagName = tagNode.asText().orEmpty()
            if (tagName.isBlank()) return@forEach
            results += tagName to indexedOperation
        }
    }
}
