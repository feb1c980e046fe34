/*
 * Reports entries of a schema's required array that name a property the schema does not define.
 * For each object schema, apply resolves the enclosing schemas and the schema itself through
 * RefResolver. It then looks for each required name on the schema and on the farthest ancestor
 * reached through an unbroken run of allOf, anyOf or oneOf membership. hasPropertyInSchema follows
 * $refs and composition keywords recursively, with a visited set that stops cycles. A shared set
 * of reported locations keeps any required entry from being reported twice.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.rule.OpenApiNodeKind
import io.ralraro.linter.internal.engine.ref.RefResolver
import io.ralraro.linter.internal.engine.ref.ResolvedNode
import io.ralraro.linter.internal.entries.IndexedOpenApiNode
import io.ralraro.linter.internal.entries.OpenApiDocument
import io.ralraro.linter.internal.model.LintSeverity
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class NoRequiredSchemaPropertiesUndefinedRule : LintRule {
    override val ruleId: String = "no-required-schema-properties-undefined"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.baseline
    override val category: LintCategory = LintCategory.SCHEMA
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        return when (strictness) {
            Strictness.STARTER -> RuleConfig.SeverityOnly(LintSeverity.warn)
            Strictness.LENIENT -> RuleConfig.SeverityOnly(LintSeverity.off)
            Strictness.RECOMMENDED -> RuleConfig.SeverityOnly(LintSeverity.warn)
            Strictness.STRICT -> RuleConfig.SeverityOnly(LintSeverity.warn)
            // LENIENT turns the rule off, COMPLETE makes it an error, and every other level warns.
            Strictness.COMPLETE -> RuleConfig.SeverityOnly(LintSeverity.error)
        }
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // A schema reached through a $ref is indexed there and again where it is defined; each
        // required entry is reported once.
        val reported = mutableSetOf<SourceLocation>()
        context.syntaxModel.findNodesByType(OpenApiNodeKind.SCHEMA).forEach { schemaRef ->
            if (!schemaRef.node.isObject) return@forEach

            // After reversal this schema is appended last, so findRefChainTail starts from the
            // final index. Non-object or unresolvable entries drop out through mapNotNull.
            val refChainSchemas = context.syntaxModel.getAncestors(schemaRef)
                .filter(::isSchemaNode)
                .toList()
                .reversed()
                .plus(schemaRef)
                .mapNotNull { schema ->
                    if (schema.node.isObject) RefResolver.resolveNode(
                        doc = context.semanticModel.document,
                        node = schema.node,
                        source = schema.location.source.absoluteRef,
                        pointer = schema.location.pointer.orEmpty()
                    ) else null
                }

            if (refChainSchemas.isEmpty()) return@forEach

            val requiredArray = schemaRef.node.get("required")
            // Without a required array there is nothing to check for this schema.
            if (requiredArray == null || !requiredArray.isArray) return@forEach

            // This is null when the chain holds fewer than two schemas, or when the nearest
            // enclosing schema does not hold this one under allOf, anyOf or oneOf.
            val deepestResolvedObject = findRefChainTail(refChainSchemas, schemaRef)
            for (index in 0 until requiredArray.size()) {
                val requiredPropertyName = requiredArray.get(index).asText()
                val isPropertyDefinedOnReferencingSchema =
                    hasPropertyInSchema(
                        context.semanticModel.document,
                        schemaRef.node,
                        schemaRef.location.source.absoluteRef,
                        schemaRef.location.pointer.orEmpty(),
                        requiredPropertyName
                    )

                val isPropertyDefinedOnDeepestRef = deepestResolvedObject?.let {
                    hasPropertyInSchema(context.semanticModel.document, it.node, it.source, it.pointer, requiredPropertyName)
                } ?: false

                // Finding the name on either the schema or the chain tail is enough to count it as
                // defined.
                val isPropertyDefinedInRefChain = isPropertyDefinedOnReferencingSchema || isPropertyDefinedOnDeepestRef
                val location = schemaRef.location.child("required").child(index)
                // reported.add returns false for a location already seen, so a second visit to the
                // same required entry adds no problem.
                if (!isPropertyDefinedInRefChain && reported.add(location)) {
                    context.problemCollector.addProblem(
                        ruleId = ruleId,
                        severity = config.severityOf(),
                        message = "Required property '$requiredPropertyName' is not defined.",
                        location = location
                    )
                }
            }
        }
    }

    // A property counts as defined if it is declared directly, in any allOf member,
    // or in every member of an anyOf/oneOf.
    private fun hasPropertyInSchema(
        document: OpenApiDocument,
        node: JsonNode,
        source: String,
        pointer: String,
        propertyName: String,
        visited: MutableSet<String> = mutableSetOf()
    ): Boolean {
        // A node that cannot be resolved counts as not defining the property.
        val resolved = RefResolver.resolveNode(document, node, source, pointer) ?: return false
        val visitKey = "${resolved.source}::${resolved.pointer}"
        // A repeated source and pointer pair returns false, which ends cycles such as an allOf
        // member that refers back to its own schema.
        if (!visited.add(visitKey)) return false

        val schemaNode = resolved.node
        if (!schemaNode.isObject) return false

        val declaredProps = schemaNode.get("properties")
        // Only the key's presence under properties matters, not what its value holds.
        if (declaredProps != null && declaredProps.get(propertyName) != null) return true

        val allOf = schemaNode.get("allOf")
        // For allOf, one member defining the property is enough. All members share one visited
        // set.
        if (allOf != null && allOf.isArray) {
            for (i in 0 until allOf.size()) {
                val subSchemaPointer = SourceLocation.joinPointer(resolved.pointer, "allOf/$i")
                if (hasPropertyInSchema(document, allOf.get(i), resolved.source, subSchemaPointer, propertyName, visited)) {
                    return true
                }
            }
        }

        val anyOf = schemaNode.get("anyOf")
        // An empty anyOf is skipped, because all over an empty range would be true.
        if (anyOf != null && anyOf.isArray && anyOf.size() > 0) {
            // Every branch must define the property. Each branch gets its own copy of visited, so
            // a schema seen in one branch can still be checked in another. For example, anyOf [A
            // with id, B without id] gives false for id.
            val exhaustive = (0 until anyOf.size()).all { i ->
                val subSchemaPointer = SourceLocation.joinPointer(resolved.pointer, "anyOf/$i")
                hasPropertyInSchema(document, anyOf.get(i), resolved.source, subSchemaPointer, propertyName, visited.toMutableSet())
            }

            if (exhaustive) return true
        }

        val oneOf = schemaNode.get("oneOf")
        if (oneOf != null && oneOf.isArray && oneOf.size() > 0) {
            val exhaustive = (0 until oneOf.size()).all { i ->
                val subSchemaPointer = SourceLocation.joinPointer(resolved.pointer, "oneOf/$i")
                hasPropertyInSchema(document, oneOf.get(i), resolved.source, subSchemaPointer, propertyName, visited.toMutableSet())
            }
            if (exhaustive) return true

            return false
        }

        return false
    }

    private fun isSchemaNode(ref: IndexedOpenApiNode): Boolean = ref.kind == OpenApiNodeKind.SCHEMA

    private fun findRefChainTail(schemasByDepth: List<ResolvedNode>, schemaRef: IndexedOpenApiNode): ResolvedNode? {
        // A single-entry chain has no enclosing schema to fall back on.
        if (schemasByDepth.size < 2) return null
        return findRefChainAt(schemasByDepth, schemasByDepth.lastIndex, schemaRef)
    }

    // Walks up the chain while each schema is a composition member of the one before it.
    private fun findRefChainAt(schemasByDepth: List<ResolvedNode>, index: Int, schemaRef: IndexedOpenApiNode): ResolvedNode? {
        // Index 0 has no parent, so the climb stops there.
        if (index <= 0) return null

        val current = schemasByDepth[index]
        val parent = schemasByDepth[index - 1]

        // The climb returns the highest parent reached. For a chain [P, Q, S] with S under
        // Q/allOf/0 and Q under P/oneOf/1, it returns P. If Q sits under P/properties/x instead,
        // it returns Q.
        return if (isCompositionMember(parent, current, schemaRef)) findRefChainAt(schemasByDepth, index - 1, schemaRef) ?: parent else null
    }

    // True if the child's pointer lies under the parent's allOf, anyOf or oneOf.
    private fun isCompositionMember(parent: ResolvedNode, child: ResolvedNode, schemaRef: IndexedOpenApiNode): Boolean {
        // When the two nodes come from different sources, the child was reached through a $ref.
        // The ref site's pointer stands in for the child's only if that site lies in the parent's
        // source; otherwise the child is not a member.
        val childPointer = if (child.source != parent.source) {
            schemaRef.refSite?.takeIf { it.source.absoluteRef == parent.source }?.pointer ?: return false
        } else {
            child.pointer
        }

        // The trailing slash means "/a/allOf/" matches "/a/allOf/0" but not the bare "/a/allOf"
        // keyword itself.
        val allOfPrefix = SourceLocation.normalizePointer("${parent.pointer}/allOf") + "/"
        val anyOfPrefix = SourceLocation.normalizePointer("${parent.pointer}/anyOf") + "/"
        val oneOfPrefix = SourceLocation.normalizePointer("${parent.pointer}/oneOf") + "/"
        val normalizedChild = SourceLocation.normalizePointer(childPointer).orEmpty()
        return normalizedChild.startsWith(allOfPrefix)
                || normalizedChild.startsWith(anyOfPrefix)
                || normalizedChild.startsWith(oneOfPrefix)
    }
}
