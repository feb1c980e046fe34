/*
 * Turns a schema Pattern into a tree of OutputField descriptions: objects become lists of child
 * fields, lists get an items field, oneOf and anyOf become variant lists, and properties merged
 * from allOf are regrouped into per-source variants using their schema pointers. toOutputFields is
 * the entry point, and toField picks a builder by the resolved pattern's class; each builder
 * recurses back through toField for nested patterns. A set of reference names is passed down each
 * path, so a reference met again on that same path is emitted as a reference instead of being
 * expanded again. The mapper keeps no state between calls.
 */
package io.ralraro.arazzo.internal.output

import io.ralraro.arazzo.internal.dto.OutputField
import io.ralraro.core.NoBodyPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyOfPattern
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ScalarType
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.pattern.withoutPatternDelimiters
import io.ralraro.enterprise.runtime.pattern.DeferredPattern2
import io.ralraro.graphql.field.AnyJsonPattern
import io.ralraro.graphql.response.GraphQLScalarPattern

class OutputFieldMapper {
    /**
     * An object root is flattened into its properties unless it carries composition. Any other
     * root becomes one unnamed field.
     */
    fun toOutputFields(
        pattern: Pattern,
        resolver: Resolver
    ): List<OutputField> {
        val resolved = resolveDeferred(pattern, resolver)
        // The unresolved pattern is checked first because resolving a DeferredPattern replaces it
        // with its target. The resolved pattern's typeAlias is the fallback.
        val rootReferenceName = referenceName(pattern) ?: referenceName(resolved)
        // Seeding the root's own name means a property that points back to the root schema is
        // emitted as a reference.
        val rootVisitedReferences = rootReferenceName?.let { setOf(stripPatternDelimiters(it)) } ?: emptySet()

        val fields = when (resolved) {
            is JSONObjectPattern -> objectFields(resolved, resolver, rootVisitedReferences)
            else -> listOf(toField(null, resolved, resolver, rootVisitedReferences))
        }

        return fields
    }

    private fun objectFields(
        pattern: JSONObjectPattern,
        resolver: Resolver,
        visitedReferences: Set<String>
    ): List<OutputField> {
        val objectField = objectField(null, pattern, resolver, visitedReferences)
        // allOf variants or additional properties would be lost if only the children were
        // returned, so the wrapper object is kept. A plain object {id, name} comes back as the two
        // fields.
        val hasCompositionVariants = !objectField.variants.isNullOrEmpty() || objectField.additionalProperties != null
        return if (hasCompositionVariants) listOf(objectField) else objectField.children.orEmpty()
    }

    private fun toField(
        name: String?,
        pattern: Pattern,
        resolver: Resolver,
        visitedReferences: Set<String>
    ): OutputField {
        val referenceName = referenceName(pattern)?.let(::stripPatternDelimiters)

        // A reference already on the current path is emitted as a ref instead of being expanded again
        if (referenceName != null && visitedReferences.contains(referenceName)) {
            // The pattern is resolved here only to report its type name. Its contents are not
            // walked.
            val resolvedPattern = resolveDeferred(pattern, resolver)
            return OutputField(
                name = name,
                type = describeType(resolvedPattern),
                reference = referenceName
            )
        }

        // A new set is built for the children, so it holds only the references on the current
        // path. Siblings can still expand the same reference independently.
        val nextVisitedReferences = referenceName?.let { visitedReferences + it } ?: visitedReferences
        val resolved = resolveDeferred(pattern, resolver)

        return when (resolved) {
            is ListPattern -> arrayField(name, resolved, resolver, nextVisitedReferences)
            is DeferredPattern2 -> wrapperField(name, resolved, resolver, visitedReferences)
            is JSONObjectPattern -> objectField(name, resolved, resolver, nextVisitedReferences)
            is AnyPattern, is AnyOfPattern -> compositionField(name, resolved, resolver, nextVisitedReferences)
            else -> OutputField(
                name = name,
                type = describeType(resolved)
            )
        }
    }

    private fun arrayField(
        name: String?,
        pattern: ListPattern,
        resolver: Resolver,
        visitedReferences: Set<String>
    ): OutputField {
        return OutputField(
            name = name,
            type = "array",
            items = toField(null, pattern.pattern, resolver, visitedReferences)
        )
    }

    private fun wrapperField(
        name: String?,
        pattern: DeferredPattern2,
        resolver: Resolver,
        visitedReferences: Set<String>
    ): OutputField {
        // If delegate() throws or yields null, the field is reported as "unknown" instead of
        // failing the whole mapping.
        val resolvedPattern = runCatching { pattern.delegate() }.getOrNull()
        if (resolvedPattern == null) {
            return OutputField(
                name = name,
                type = "unknown"
            )
        }

        return toField(name, resolvedPattern, resolver, visitedReferences)
    }

    private fun objectField(
        name: String?,
        pattern: JSONObjectPattern,
        resolver: Resolver,
        visitedReferences: Set<String>
    ): OutputField {
        // Children always list every property. When allOf variants exist, the same properties also
        // appear grouped under each variant.
        val children = propertyFields(pattern, resolver, visitedReferences)
        val variants = allOfFields(pattern, resolver, visitedReferences)

        return OutputField(
            name = name,
            type = if (variants.isEmpty()) "object" else "allOf",
            children = children,
            variants = variants.takeIf { it.isNotEmpty() },
            additionalProperties = additionalPropertiesField(pattern, resolver, visitedReferences)
        )
    }

    private fun additionalPropertiesField(
        pattern: JSONObjectPattern,
        resolver: Resolver,
        visitedReferences: Set<String>
    ): OutputField? {
        return when (val additionalProperties = pattern.additionalProperties) {
            AdditionalProperties.NoAdditionalProperties -> null
            // A free-form map is modelled as AnythingPattern, which describeType reports as "any".
            AdditionalProperties.FreeForm -> toField(null, AnythingPattern, resolver, visitedReferences)
            is AdditionalProperties.PatternConstrained -> {
                toField(null, additionalProperties.pattern, resolver, visitedReferences)
            }
        }
    }

    private fun propertyFields(
        pattern: JSONObjectPattern,
        resolver: Resolver,
        visitedReferences: Set<String>
    ): List<OutputField> {
        // Keys go through withoutOptionality, the same form that fieldsFromPointers matches
        // pointer keys against.
        return pattern.pattern.map { (key, valuePattern) ->
            toField(withoutOptionality(key), valuePattern, resolver, visitedReferences)
        }
    }

    private fun allOfFields(
        pattern: JSONObjectPattern,
        resolver: Resolver,
        visitedReferences: Set<String>
    ): List<OutputField> {
        // Each entry pairs a property key with the pointer of the schema it came from. With no
        // pointers there is nothing to group.
        val pointers = pattern.propertyPointers
        if (pointers.isEmpty()) return emptyList()

        // Group properties by the schema path they were merged from
        val pointersByVariant = linkedMapOf<String, MutableList<Map.Entry<String, String>>>()
        for (entry in pointers.entries) {
            // For example, "#/components/schemas/Pet/allOf/0/properties/name" gives
            // "#/components/schemas/Pet/allOf/0". A pointer without "/properties/" is kept whole.
            val variantName = entry.value.substringBefore("/properties/")
            pointersByVariant.getOrPut(variantName) { mutableListOf() }.add(entry)
        }

        // A single group whose path has no "/allOf/" means every property came from one schema, so
        // no variants are produced. The linked map keeps first-seen order, and that order also
        // sets the fallback index.
        val hasAllOfVariants = pointersByVariant.size > 1 || pointersByVariant.keys.any { it.contains("/allOf/") }
        if (!hasAllOfVariants) return emptyList()

        return pointersByVariant.entries.mapIndexed { index, (variantName, keyedPointers) ->
            val displayName = variantName(variantName, index)
            OutputField(
                name = displayName,
                type = "object",
                children = fieldsFromPointers(pattern, keyedPointers, resolver, visitedReferences)
            )
        }
    }

    private fun fieldsFromPointers(
        pattern: JSONObjectPattern,
        pointers: List<Map.Entry<String, String>>,
        resolver: Resolver,
        visitedReferences: Set<String>
    ): List<OutputField> {
        // Pointer keys with no matching property in the pattern are dropped rather than reported.
        return pointers.mapNotNull { (key, _) ->
            val valuePattern = pattern.pattern.entries.firstOrNull { (entryKey, _) ->
                withoutOptionality(entryKey) == key
            }?.value ?: return@mapNotNull null
            toField(withoutOptionality(key), valuePattern, resolver, visitedReferences)
        }
    }

    private fun compositionField(
        name: String?,
        pattern: Pattern,
        resolver: Resolver,
        visitedReferences: Set<String>
    ): OutputField {
        // A nullable oneOf is rendered as its non-null alternative under the same name, so the
        // null option is not shown.
        collapsedObjectOneOfVariant(pattern)?.let { collapsedPattern ->
            return toField(name, collapsedPattern, resolver, visitedReferences)
        }

        // Normalizing oneOf and anyOf into one shape lets the variant loop below handle both. The
        // else branch is not reached from toField, which routes only these two classes here.
        val composition = when (pattern) {
            is AnyPattern -> PatternComposition("oneOf", pattern.discriminator?.property, pattern.pattern, pattern.discriminator?.mapping ?: emptyMap())
            is AnyOfPattern -> PatternComposition("anyOf", pattern.discriminator?.property, pattern.pattern, pattern.discriminator?.mapping ?: emptyMap())
            else -> throw IllegalStateException("Expected a oneOf or anyOf pattern")
        }

        val variants = composition.alternatives.mapIndexed { index, alternative ->
            val variantReferenceName = referenceName(alternative)?.let(::stripPatternDelimiters)
            // Alternatives without a reference are numbered from 1, for example the second one
            // becomes "Variant 2".
            val variantName = variantReferenceName
                ?: "Variant ${index + 1}"
            // A mapping value such as "#/components/schemas/Cat" is reduced to "Cat" and compared
            // with the variant's reference. The key of the first match becomes the discriminator
            // value. The value stays null when the variant has no reference or nothing matches.
            val discriminatorValue = composition.mapping.entries.firstOrNull { (_, value) ->
                stripPatternDelimiters(value.substringAfterLast('/')) == variantReferenceName
            }?.key
            // Variants receive the set passed to compositionField, which already contains the
            // composition's own reference.
            val variantField = toField(
                name = variantName,
                pattern = alternative,
                resolver = resolver,
                visitedReferences = visitedReferences
            )
            variantField.copy(discriminatorValue = discriminatorValue)
        }

        return OutputField(
            name = name,
            type = composition.type,
            discriminator = composition.discriminator,
            variants = variants
        )
    }

    // A oneOf of exactly one type and null is shown as that single type
    private fun collapsedObjectOneOfVariant(pattern: Pattern): Pattern? {
        val alternatives = (pattern as? AnyPattern)?.pattern ?: return null
        // Exactly two alternatives with exactly one NullPattern qualify. Any other shape returns
        // null and stays a full composition.
        val nonNullAlternatives = if (alternatives.size == 2 && alternatives.count { it is NullPattern } == 1) {
            alternatives
        } else {
            return null
        }

        return nonNullAlternatives.filterNot { it is NullPattern }.singleOrNull()
    }

    private fun resolveDeferred(pattern: Pattern, resolver: Resolver): Pattern {
        // Only DeferredPattern goes through resolvedHop. Every other pattern is returned
        // unchanged.
        return if (pattern is DeferredPattern) pattern.resolvedHop(resolver) else pattern
    }

    private fun describeType(pattern: Pattern): String {
        // The first matching branch wins. A NumberPattern reports "number" when isDoubleFormat is
        // set and "integer" otherwise.
        return when {
            pattern is AnyPattern -> "oneOf"
            pattern == AnythingPattern -> "any"
            pattern is GraphQLScalarPattern -> "any"
            pattern is AnyJsonPattern -> "any"
            pattern == NoBodyPattern -> "no body"
            pattern is NullPattern -> "null"
            pattern is AnyOfPattern -> "anyOf"
            pattern is StringPattern -> "string"
            pattern is NumberPattern -> if (pattern.isDoubleFormat) "number" else "integer"
            pattern is BooleanPattern -> "boolean"
            pattern is JSONObjectPattern -> "object"
            pattern is ListPattern -> "array"
            // An exact value is described by its own value's type name rather than by the wrapper.
            pattern is ExactValuePattern -> pattern.pattern.type().typeName
            pattern is ScalarType -> pattern.typeName.lowercase()
            else -> "unknown"
        }
    }

    private fun referenceName(pattern: Pattern): String? {
        // For a DeferredPattern the reference is its pattern string. Otherwise typeAlias is used,
        // which may be null.
        return (pattern as? DeferredPattern)?.pattern ?: pattern.typeAlias
    }

    private fun stripPatternDelimiters(name: String): String {
        return withoutPatternDelimiters(name)
    }

    private fun variantName(name: String, index: Int): String {
        // "/allOf/1" becomes "Variant 2". Otherwise the segment after "/schemas/" is used, so
        // "#/components/schemas/Pet" gives "Pet". If both are missing, the group's position is
        // used, numbered from 1.
        val allOfIndex = name.substringAfterLast("/allOf/", "").substringBefore('/').toIntOrNull()
        if (allOfIndex != null) return "Variant ${allOfIndex + 1}"

        return name.substringAfterLast("/schemas/", "").substringBefore('/')
            .takeIf { it.isNotBlank() }
            ?: "Variant ${index + 1}"
    }

    /**
     * mapping is empty when the composition has no discriminator, so no variant gets a
     * discriminator value.
     */
    private data class PatternComposition(
        val type: String,
        val discriminator: String?,
        val alternatives: List<Pattern>,
        val mapping: Map<String, String>
    )
}
