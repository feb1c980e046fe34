/*
 * Reports `$ref` values that cannot be followed to a node. Each object node with a textual `$ref`
 * is deduplicated by its source and ref text. It is then resolved against the root document
 * through RefResolver, and the resulting pointer is looked up in the target root with JsonUtils. A
 * problem is recorded only when either step yields null and this rule has not already reported the
 * same location. The problem is placed at the node and attributed to its ref site.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.ref.JsonUtils
import io.ralraro.linter.internal.engine.ref.RefResolver
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class UnresolvedRefsRule : LintRule {
    override val ruleId: String = RULE_ID
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.STARTER)
    }

    override fun apply(
        context: LintContext,
        config: RuleConfig,
    ) {
        // Keys take the form "<absolute source>::<ref text>". Only membership is used, so the
        // insertion order kept by the linked set has no effect.
        val seen = linkedSetOf<String>()
        context.syntaxModel.getAllNodes().forEach { syntaxNode ->
            val node = syntaxNode.node
            if (!node.isObject) return@forEach

            // A `$ref` that is a number, an object or null is ignored here rather than reported.
            val refText = node.get("\$ref")?.takeIf(JsonNode::isTextual)?.asText() ?: return@forEach
            val sourceRef = syntaxNode.location.source.absoluteRef
            // Each ref is checked only once per source document
            if (!seen.add("$sourceRef::$refText")) return@forEach

            val resolved = RefResolver.resolveTarget(context.semanticModel.document, sourceRef, refText)
            // A target that resolves to a root but whose pointer does not exist in it still counts
            // as unresolved, so a missing file and a missing path inside a file are both reported.
            val resolvedNode = resolved?.let { target -> JsonUtils.resolvePointer(target.root, target.pointer) }
            if (resolvedNode != null) return@forEach
            // Skips the report when this rule already holds a problem at the same source and the
            // same normalized pointer, so two spellings that normalize alike do not produce a
            // second report.
            val hasNestedProblem = hasReportedProblem(context, syntaxNode.location)
            if (hasNestedProblem) return@forEach

            context.problemCollector.addProblem(
                ruleId = ruleId,
                severity = config.severityOf(),
                message = "Can't resolve \$ref",
                location = syntaxNode.location,
                reportOn = syntaxNode.refSite,
            )
        }
    }

    // True when this rule already reported a problem at the same source and pointer
    private fun hasReportedProblem(
        context: LintContext,
        location: SourceLocation,
    ): Boolean {
        // Scans every problem collected so far and matches against any of a problem's locations,
        // so the cost of this check grows with the number of problems already recorded.
        return context.problemCollector.getProblems().any { problem ->
            problem.ruleId == this.ruleId &&
                problem.location.any { problemLocation ->
                    problemLocation.source.absoluteRef == location.source.absoluteRef &&
                        SourceLocation.normalizePointer(problemLocation.pointer) == SourceLocation.normalizePointer(location.pointer)
                }
        }
    }

    companion object {
        const val RULE_ID = "no-unresolved-refs"
    }
}
