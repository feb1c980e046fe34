/*
 * Finds schemas whose discriminator maps the same property value to more than one oneOf branch.
 * For each collected schema that has a non-blank discriminator.propertyName and at least two oneOf
 * branches, each branch is resolved (following one $ref). The const or enum values of the
 * discriminator property are then gathered, and the first branch to claim a value owns it. Any
 * later branch that reuses a value is reported once, at the schema's `discriminator` child.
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
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel

internal class DuplicateOneofDiscriminatorRule : LintRule {
    override val ruleId: String = "duplicate-oneof-discriminator"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.platinum
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.Ralraro

    override fun configFor(strictness: Strictness): RuleConfig = severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        SchemaCollector.collectSchemas(context.semanticModel).forEach { schemaEntry ->
            val schemaNode = context.syntaxModel.resolveNode(schemaEntry.location) ?: return@forEach
            // A missing, non-text or blank propertyName skips the schema, since no values can be
            // compared without it.
            val discriminatorPropertyName = schemaNode.path("discriminator").path("propertyName")
                .takeIf(JsonNode::isTextual)
                ?.asText()
                ?.takeIf(String::isNotBlank)
                ?: return@forEach

            val oneOfNode = schemaNode.path("oneOf")
            // Fewer than two branches cannot produce a collision.
            if (!oneOfNode.isArray || oneOfNode.size() < 2) return@forEach

            // Maps each discriminator value to the label of the first branch that declared it.
            val seenValuesByBranch = linkedMapOf<String, String>()
            oneOfNode.forEachIndexed { index, candidateNode ->
                val resolvedNode = resolveRef(context, schemaEntry.location.source.absoluteRef, candidateNode) ?: return@forEachIndexed
                val candidateValues = discriminatorValues(resolvedNode, discriminatorPropertyName)
                for (value in candidateValues) {
                    // putIfAbsent returns the earlier owner, so for `Cat` and `Dog` both declaring
                    // "pet", the message names `Cat and Dog`.
                    val existingBranch = seenValuesByBranch.putIfAbsent(value, branchLabel(candidateNode, index))
                    if (existingBranch != null) {
                        reportProblem(
                            context = context,
                            ruleId = ruleId,
                            config = config,
                            message = "Discriminator property \"$discriminatorPropertyName\" reuses value $value across oneOf branches ($existingBranch and ${branchLabel(candidateNode, index)})",
                            location = schemaEntry.location.child("discriminator"),
                        )
                        // One report per branch is enough.
                        break
                    }
                }
            }
        }
    }

    /**
     * Follows at most one $ref hop. A target that is itself a $ref has no `properties`, so it
     * yields no values.
     */
    private fun resolveRef(
        context: LintContext,
        absoluteRef: String,
        node: com.fasterxml.jackson.databind.JsonNode,
    ): com.fasterxml.jackson.databind.JsonNode? {
        val ref = node.path("\$ref").takeIf(JsonNode::isTextual)?.asText()
        if (ref != null) {
            val target = RefResolver.resolveTarget(context.semanticModel.document, absoluteRef, ref) ?: return null
            return JsonUtils.resolvePointer(target.root, target.pointer)?.takeIf(JsonNode::isObject)
        }
        return node.takeIf(JsonNode::isObject)
    }

    /**
     * Values are kept as JSON text, so string "1" becomes "\"1\"" and number 1 becomes "1", and
     * these never collide. Duplicates inside one branch's enum collapse in the set and are never
     * reported.
     */
    private fun discriminatorValues(node: com.fasterxml.jackson.databind.JsonNode, propertyName: String): Set<String> {
        val propertyNode = node.path("properties").path(propertyName)
        if (!propertyNode.isObject) return emptySet()

        // A present const takes precedence over enum. An explicit null const is ignored, so the
        // check falls through to enum.
        val constNode = propertyNode.path("const").takeUnless { it.isMissingNode || it.isNull }
        if (constNode != null) {
            return setOf(constNode.toString())
        }

        return propertyNode.path("enum")
            .takeIf(JsonNode::isArray)
            ?.map { value -> value.toString() }
            ?.toSet()
            ?: emptySet()
    }

    /**
     * Uses the last segment of the branch's $ref, e.g. `#/components/schemas/Cat` gives `Cat`; an
     * inline third branch gives `branch 3`.
     */
    private fun branchLabel(node: com.fasterxml.jackson.databind.JsonNode, index: Int): String =
        node.path("\$ref").takeIf(JsonNode::isTextual)?.asText()?.substringAfterLast('/')
            ?: "branch ${index + 1}"
}
