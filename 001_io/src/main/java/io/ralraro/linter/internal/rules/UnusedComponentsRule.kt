/*
 * Reports components under `#/components` that no `$ref` anywhere in the syntax model points to.
 * Every reference is first gathered into a map from component type to names. That map is then
 * compared against the components SchemaCollector finds in the root document. Callbacks, security
 * schemes and links are never reported. When the `ignoreDiscriminatorFamily` option is exactly
 * `true`, schemas with a discriminator and the schemas that extend them through `allOf` count as
 * used. Each problem is anchored at `#/components/<type>/<name>` in the root document.
 */
package io.ralraro.linter.internal.rules

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.linter.internal.api.LintCategory
import io.ralraro.linter.internal.api.LintContext
import io.ralraro.linter.internal.api.LintScope
import io.ralraro.linter.internal.api.Strictness
import io.ralraro.linter.internal.engine.ref.JsonUtils.LocatedNode
import io.ralraro.linter.internal.engine.rule.LintRule
import io.ralraro.linter.internal.engine.tree.SchemaCollector
import io.ralraro.linter.internal.model.RuleConfig
import io.ralraro.linter.internal.model.RuleMaturityLevel
import io.ralraro.linter.internal.model.SourceLocation

internal class UnusedComponentsRule : LintRule {
    override val ruleId: String = "no-unused-components"
    override val maturity: RuleMaturityLevel = RuleMaturityLevel.silver
    override val category: LintCategory = LintCategory.METADATA
    override val context: LintScope = LintScope.R

    override fun configFor(strictness: Strictness): RuleConfig {
        return severityFor(strictness, Strictness.LENIENT, Strictness.STARTER)
    }

    override fun apply(context: LintContext, config: RuleConfig) {
        // Maps a component type to the names referenced under it, for example "schemas" to {"Pet",
        // "Error"}. Names are stored without their source file.
        val usedComponents = linkedMapOf<String, MutableSet<String>>()
        // The option is compared to Boolean true, so a missing option or the string "true" leaves
        // the family exclusion off.
        val ignoredSchemaNames = if (config.options["ignoreDiscriminatorFamily"] == true) {
            collectDiscriminatorFamilies(context)
        } else {
            emptySet()
        }

        // All refs are gathered before any component is checked, so where a component is used in
        // the document makes no difference.
        context.syntaxModel.forEachNode { located ->
            recordRefs(usedComponents, located)
        }

        val definedComponents = SchemaCollector.collectComponents(context.semanticModel.document)
        definedComponents.forEach { (componentType, componentNames) ->
            if (componentType == "callbacks" || componentType == "securitySchemes" || componentType == "links") {
                return@forEach
            }
            componentNames.forEach { componentName ->
                if (componentType == "schemas" && componentName in ignoredSchemaNames) {
                    return@forEach
                }
                // A use only counts within the same type, so a ref to `#/components/responses/Pet`
                // does not mark the schema Pet as used.
                if (usedComponents[componentType]?.contains(componentName) == true) {
                    return@forEach
                }
                context.reportProblem(
                    ruleId = ruleId,
                    config = config,
                    message = "Component: \"$componentName\" is never used.",
                    location = SourceLocation(
                        source = context.semanticModel.document.source,
                        pointer = "#/components/$componentType/$componentName",
                    ),
                )
            }
        }
    }

    // Schemas with a discriminator, plus the schemas that extend them through allOf
    private fun collectDiscriminatorFamilies(context: LintContext): Set<String> {
        val rootNode = context.syntaxModel.getDocument()
        // `path` returns a missing node rather than null, so an absent `components` or `schemas`
        // reaches the object check below and gives an empty set.
        val schemas = rootNode?.path("components")?.path("schemas")
        if (schemas == null || !schemas.isObject) return emptySet()

        // A root is a schema whose own `discriminator` value is an object. A discriminator
        // declared anywhere else does not make a schema a root.
        val rootSchemas = schemas.properties()
            .asSequence()
            .filter { it.value.path("discriminator").isObject }
            .map { it.key }
            .toSet()
        if (rootSchemas.isEmpty()) return emptySet()

        // Starts from the roots, so every discriminator schema is ignored even when no other
        // schema extends it.
        val ignoredSchemaNames = rootSchemas.toMutableSet()
        schemas.properties().forEach { (schemaName, schemaNode) ->
            val allOfNode = schemaNode.path("allOf")
            if (!allOfNode.isArray) return@forEach

            var usesRootDiscriminator = false
            // Example: Pet has a discriminator and Cat has allOf [{$ref:
            // "#/components/schemas/Pet"}], so Cat is added. Only one level is followed: a schema
            // whose allOf refers only to Cat is not added.
            allOfNode.forEach { entry ->
                val refText = entry.path("\$ref")
                    .takeIf(JsonNode::isTextual)
                    ?.asText()
                    ?: return@forEach
                val match = REF_PATTERN.matchEntire(refText) ?: return@forEach
                val componentType = match.groupValues[1]
                val componentName = match.groupValues[2].substringBefore('/')
                if (componentType == "schemas" && componentName in rootSchemas) {
                    ignoredSchemaNames += componentName
                    usesRootDiscriminator = true
                }
            }

            if (usesRootDiscriminator) {
                ignoredSchemaNames += schemaName
            }
        }

        return ignoredSchemaNames
    }

    private fun recordRefs(
        usedComponents: MutableMap<String, MutableSet<String>>,
        located: LocatedNode,
    ) {
        val node = located.node
        if (!node.isObject) return

        val refNode = node.get("\$ref") ?: return
        if (!refNode.isTextual) return
        val ref = refNode.asText() ?: return
        // matchEntire requires the whole ref to be a local `#/components/...` fragment. A ref like
        // `common.yaml#/components/schemas/Pet` does not match and marks nothing as used.
        val match = REF_PATTERN.matchEntire(ref) ?: return
        val componentType = match.groupValues[1]
        // Keeps only the segment up to the first slash, so
        // `#/components/schemas/Pet/properties/id` counts as a use of Pet.
        val componentName = match.groupValues[2].substringBefore('/')
        usedComponents.getOrPut(componentType) { linkedSetOf() } += componentName
    }

    private companion object {
        /**
         * Group 1 is the type segment, which contains no slash. Group 2 is everything after it,
         * and the callers cut it down to the component name.
         */
        val REF_PATTERN = Regex("""#\/components\/([^\/]+)\/(.+)""")
    }
}
