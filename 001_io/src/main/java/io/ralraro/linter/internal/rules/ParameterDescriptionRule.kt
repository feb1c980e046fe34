/*
 * Walks every parameter node in the syntax model and reports those whose description is absent or
 * a blank string, with a different message for each case. Parameters declared under
 * `#/components/parameters/` in the root document are held in skippedParameters during the walk
 * and reported only after the walk ends. Their problems therefore come after all others in report
 * order.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.entries.IndexedOpenApiNode
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class ParameterDescriptionRule : LintRule {
    override val ruleId: String = "parameter-description"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.PARAMETERS
    override val context: LintScope = LintScope.R
    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.COMPLETE, Strictness.STRICT)

    override fun apply(data: LintContext, config: RuleConfig) {
        val skippedParameters: MutableList<IndexedOpenApiNode> = mutableListOf()

        data.syntaxModel.findNodesByType(OpenApiNodeKind.PARAMETER)
            .forEach {
                // Nodes that are not objects, and `$ref` nodes, are skipped, so only inline
                // parameter objects are judged.
                if (!it.node.isObject || it.node.has("\$ref")) return@forEach
                val description: JsonNode? = it.node.get("description")
                // A description that is present but not textual, such as a number, counts as
                // present and is not reported.
                val isMissingOrBlank = description == null || (description.isTextual && description.asText().isBlank())
                if (!isMissingOrBlank) return@forEach

                if (isComponentParameter(it, data)) {
                    skippedParameters.add(it)
                } else {
                    reportDescription(it, description == null, data, config)
                }
            }

        // Component parameters of the root spec are reported after all others.
        skippedParameters.forEach {
            // isMissing is worked out again from the node, because the walk's local description
            // value is not kept in the list.
            reportDescription(it, it.node.get("description") == null, data, config)
        }
    }

    /**
     * The two branches differ only in the message text. Both report at the node's own location and
     * pass referencedFrom as reportOn.
     */
    private fun reportDescription(node: IndexedOpenApiNode, isMissing: Boolean, data: LintContext, config: RuleConfig) {
        if (isMissing) {
            data.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Parameter object description must be present.",
                location = node.location,
                reportOn = node.referencedFrom
            )
        } else {
            data.reportProblem(
                ruleId = ruleId,
                config = config,
                message = "Parameter object description must be non-empty string.",
                location = node.location,
                reportOn = node.referencedFrom
            )
        }
    }

    private fun isComponentParameter(node: IndexedOpenApiNode, context: LintContext): Boolean {
        // True only when the node's source is the root document and its JSON pointer starts with
        // the component-parameters prefix. A null pointer gives false.
        return node.location.source.absoluteRef == context.semanticModel.document.source
            && node.location.pointer?.startsWith("#/components/parameters/") == true
    }
}
