/*
 * Reports allOf compositions whose branches pin the same property to const or enum values with no
 * value in common, when that property is also required by the parent or by any branch, so no
 * instance can satisfy the schema. For each collected schema with at least two allOf branches,
 * apply resolves $ref branches to object nodes and records each branch's required names and finite
 * value sets in a BranchConstraint. It then intersects those sets across the branches that
 * constrain each property. One problem is reported at the schema's allOf location for each such
 * property whose intersection is empty.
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

internal class AllOfContradictoryConstraintsRule : LintRule {
    override val ruleId = "allof-contradictory-constraints"
    override val maturity = RuleMaturityLevel.platinum
    override val category = LintCategory.SCHEMA
    override val context = LintScope.Ralraro

    override fun configFor(strictness: Strictness) =
        severityFor(strictness, Strictness.RECOMMENDED, Strictness.LENIENT)

    override fun apply(context: LintContext, config: RuleConfig) {
        SchemaCollector.collect(context.semanticModel).forEach { schema ->
            val schemaNode = context.syntaxModel.resolveNode(schema.location) ?: return@forEach
            val allOf = schemaNode.path("allOf").takeIf { it.isArray } ?: return@forEach
            // A single branch has nothing to contradict.
            if (allOf.size() < 2) return@forEach

            // Branches whose $ref cannot be resolved, or that are not objects, are dropped, so the
            // count is checked again afterwards.
            val resolvedBranches = allOf.mapNotNull { branchNode ->
                resolveBranch(
                    context = context,
                    sourceRef = schema.location.source.absoluteRef,
                    node = branchNode
                )
            }
            if (resolvedBranches.size < 2) return@forEach

            val branchConstraints = resolvedBranches.map { branch ->
                BranchConstraint(
                    node = branch,
                    required = requiredProperties(branch),
                    finiteValuesByProperty = finiteValuesByProperty(branch)
                )
            }

            val parentRequired = requiredProperties(schemaNode)
            // Only properties declared under a branch's own properties count; properties on the
            // parent schema are not examined.
            val allProperties = branchConstraints.flatMap { it.finiteValuesByProperty.keys }.toSet()

            allProperties.forEach { propertyName ->
                val valuesByBranch = branchConstraints.mapNotNull { branch ->
                    branch.finiteValuesByProperty[propertyName]?.let { branch to it }
                }
                // A property constrained by only one branch cannot conflict.
                if (valuesByBranch.size < 2) return@forEach

                // Only a required property makes the contradiction unsatisfiable.
                val propertyIsRequired =
                    parentRequired.contains(propertyName) || branchConstraints.any { branch ->
                        branch.required.contains(propertyName)
                    }
                if (!propertyIsRequired) return@forEach

                // reduce needs a non-empty list, which the check above guarantees. Example: enum
                // ["a","b"] in one branch and const "c" in another give {"a","b"} ∩ {"c"} = {}, so
                // a problem is reported.
                val intersection = valuesByBranch
                    .map { it.second }
                    .reduce { acc, values -> acc.intersect(values) }

                if (intersection.isEmpty()) {
                    // Each branch's values are sorted and joined with "|"; branches stay in allOf
                    // order.
                    val details = valuesByBranch.joinToString(", ") { (_, values) ->
                        values.sorted().joinToString("|")
                    }
                    context.reportProblem(
                        ruleId = ruleId,
                        config = config,
                        message = "allOf branches make property \"$propertyName\" unsatisfiable because allowed values do not overlap: $details",
                        location = schema.location.child("allOf")
                    )
                }
            }
        }
    }

    private data class BranchConstraint(
        val node: JsonNode,
        val required: Set<String>,
        val finiteValuesByProperty: Map<String, Set<String>>
    )

    private fun resolveBranch(
        context: LintContext,
        sourceRef: String,
        node: JsonNode
    ): JsonNode? {
        val ref = node.path("\$ref")
        if (ref.isTextual) {
            // An unresolvable reference yields null, so that branch is ignored rather than treated
            // as a conflict.
            val target = RefResolver.resolveTarget(
                doc = context.semanticModel.document,
                filePath = sourceRef,
                ref = ref.asText()
            ) ?: return null
            // A reference that resolves to a non-object node is also dropped.
            return JsonUtils
                .resolvePointer(target.root, target.pointer)
                ?.takeIf { it.isObject }
        }
        /**
         * A $ref that is present but not textual is not followed; the node itself is used.
         */
        return node.takeIf { it.isObject }
    }

    private fun requiredProperties(node: JsonNode): Set<String> {
        val required = node.path("required")
        if (!required.isArray) {
            return emptySet()
        }
        // Entries that are not strings are ignored.
        return required
            .filter { it.isTextual }
            .map { it.asText() }
            .toSet()
    }

    private fun finiteValuesByProperty(node: JsonNode): Map<String, Set<String>> {
        val properties = node.path("properties")
        if (!properties.isObject) {
            return emptyMap()
        }
        return properties
            .properties()
            .asSequence()
            .mapNotNull { (propertyName, propertySchema) ->
                val values = constOrEnumValues(propertySchema) ?: return@mapNotNull null
                propertyName to values
            }
            .toMap()
    }

    private fun constOrEnumValues(node: JsonNode): Set<String>? {
        // toString yields JSON text, so the string "1" and the number 1 become different set
        // entries and never intersect.
        val const = node.path("const")
        // A null const is not used; the check falls through to enum.
        if (!const.isMissingNode && !const.isNull) {
            return setOf(const.toString())
        }

        val enum = node.path("enum")
        // An empty or non-array enum counts as no constraint.
        if (!enum.isArray || enum.size() <= 0) {
            return null
        }
        return enum.map { it.toString() }.toSet()
    }
}
