/*
 * Turns an XML Schema file into a map from parenthesised qualified names to Pattern objects, all
 * built eagerly while the object is constructed. The init block gathers the schema model, its
 * imports and its prefix table, and only then builds the patterns. Entries come from three
 * sources: top-level element declarations, named type definitions, and imported schema files, each
 * loaded by a fresh loader. Complex types become XMLPattern trees of child nodes, and simple types
 * map to scalar patterns. Occurrence and type references are carried as exact-value attributes
 * named ralraro_occurs and ralraro_type.
 */
package io.ralraro.async.internal.schema

import io.ralraro.async.internal.xml.schema.ExternalSchema
import io.ralraro.async.internal.xml.schema.Namespaces
import io.ralraro.async.internal.xsd.SchemaParser
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.DatePattern
import io.ralraro.core.pattern.DateTimePattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.TimePattern
import io.ralraro.core.pattern.XMLPattern
import io.ralraro.core.pattern.XMLTypeData
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.ScalarValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import org.apache.xerces.impl.xs.XSElementDecl
import org.apache.xerces.xs.XSComplexTypeDefinition
import org.apache.xerces.xs.XSConstants
import org.apache.xerces.xs.XSElementDeclaration
import org.apache.xerces.xs.XSModel
import org.apache.xerces.xs.XSModelGroup
import org.apache.xerces.xs.XSMultiValueFacet
import org.apache.xerces.xs.XSObject
import org.apache.xerces.xs.XSParticle
import org.apache.xerces.xs.XSSimpleTypeDefinition
import org.apache.xerces.xs.XSValue
import java.io.File

class SpecPatternLoader(val sourcePath: String) {
    private val model: XSModel
    private val sources: List<ExternalSchema>
    private val namespaces: Namespaces
    val patterns: Map<String, Pattern>
    private val targetNamespace: String?

    init {
        val parser = SchemaParser(sourcePath)
        targetNamespace = parser.getTargetNamespace()
        model = parser.loadModel()
        sources = parser.loadImports()
        namespaces = Namespaces.parse(sourcePath)
        // This must stay the last assignment. buildPatterns reads model, sources, namespaces and
        // targetNamespace, and running it earlier would find those vals still unassigned.
        patterns = buildPatterns()
    }

    companion object Factory {
        fun forSourcePath(sourcePath: String): SpecPatternLoader = SpecPatternLoader(sourcePath)
        /**
         * The path is made absolute, so a relative File resolves against the current working
         * directory.
         */
        fun fromFile(file: File): SpecPatternLoader = SpecPatternLoader(file.absoluteFile.absolutePath)
    }

    val prefixToNamespace: Map<String, String>
        get() = namespaces.namespacePrefixLookupMap

    val defaultNamespace: String?
        get() = namespaces.targetNamespace

    /**
     * With Kotlin map plus, the right-hand entry wins on a duplicate key. Imported patterns
     * therefore override type patterns, which in turn override element patterns.
     */
    private fun buildPatterns(): Map<String, Pattern> =
        loadElementPatterns() + loadTypePatterns() + loadImportedPatterns()

    // Each referenced schema file is loaded on its own and its patterns are merged in
    private fun loadImportedPatterns(): Map<String, Pattern> =
        sources.map {
            val namespace = it.namespace
            val path = it.filePath
            logger.debug("Loading schemas for $namespace from $path")
            // Each imported file gets its own loader, so that file's own imports are loaded
            // recursively as well.
            forSourcePath(path).buildPatterns()
        }.fold(emptyMap()) { acc, importedPatterns -> acc + importedPatterns }

    private fun loadTypePatterns(): Map<String, Pattern> =
        model.getComponents(XSConstants.TYPE_DEFINITION).values
            .mapNotNull { component -> toPatternEntry(component) }
            .toMap()

    private fun toPatternEntry(component: Any?): Pair<String, Pattern>? {
        // Anonymous components and built-in standard-namespace types produce no entry, because
        // they have no name to key on.
        if (component !is XSObject || component.name == null || isStandardNamespace(component)) {
            return null
        }
        val pattern = when (component) {
            is XSComplexTypeDefinition -> complexTypePattern(component)
            is XSSimpleTypeDefinition -> simpleTypePattern(component)
            else -> null
        } ?: return null
        // A component named Order in namespace urn:a produces the key ({urn:a}:Order). Without a
        // namespace the key is (Order).
        return "(${component.qualifiedName()})" to pattern
    }

    // Built-in XML Schema components are skipped unless the schema itself targets that namespace
    private fun isStandardNamespace(component: XSObject): Boolean {
        val namespace = component.namespace ?: return false
        if (!namespace.startsWith("http://www.w3.org")) {
            return false
        }
        return namespace != targetNamespace
    }

    private fun loadElementPatterns(): Map<String, Pattern> =
        model.getComponents(XSConstants.ELEMENT_DECLARATION).values
            .mapNotNull { component -> toElementPatternEntry(component) }
            .toMap()

    private fun toElementPatternEntry(component: Any?): Pair<String, Pattern>? {
        if (component !is XSElementDeclaration) {
            return null
        }
        // A named type becomes a reference node carrying ralraro_type. An anonymous type is
        // expanded in place.
        val pattern = if (component.typeDefinition?.name != null) {
            XMLPattern(
                buildXmlTypeData(
                    element = component,
                    typeName = component.typeName(),
                    attributes = emptyMap(),
                ),
            )
        } else {
            elementPattern(component)
        }
        // Element keys share the same parenthesised form as type keys, so an element and a type
        // with the same qualified name collide in buildPatterns.
        return "(${component.qualifiedElementName()})" to pattern
    }

    private fun buildXmlTypeData(
        element: XSElementDeclaration,
        typeName: String,
        attributes: Map<String, String> = emptyMap(),
    ): XMLTypeData =
        XMLTypeData(
            element.name,
            element.name,
            (mapOf("ralraro_type" to typeName) + attributes).mapValues { it.value.toExactValuePattern() },
        )

    private fun complexTypePattern(ct: XSComplexTypeDefinition, typeName: String? = null): Pattern {
        // Particles exist only when the content is a model group. Simple-content or empty complex
        // types therefore produce a pattern with no nodes.
        val particles = ct.particle?.term?.let { it as? XSModelGroup }?.particles.orEmpty()
        val individualPatterns = particles.map { untypedParticle ->
            val particle = untypedParticle as? XSParticle
            val element = particle?.term as? XSElementDeclaration
            // Particles whose term is not an element declaration, such as wildcards or nested
            // groups, become null and are dropped by filterNotNull.
            if (particle == null || element == null) {
                null
            } else {
                val attributes = particleAttributes(particle)
                // Simple or anonymous types are inlined. A named complex type becomes a reference
                // through its ralraro_type attribute.
                val pattern = if (element.typeDefinition is XSSimpleTypeDefinition || element.typeDefinition.name == null) {
                    // For an anonymous complex type, complexTypePattern ignores the attributes, so
                    // withAttributes is what attaches ralraro_occurs. Simple types already
                    // received them, and merging the same keys again leaves the values unchanged.
                    elementPattern(element, attributes).withAttributes(attributes)
                } else {
                    XMLPattern(
                        buildXmlTypeData(
                            element = element,
                            typeName = element.qualifiedTypeName(),
                            attributes = attributes,
                        ),
                    )
                }
                pattern
            }
        }.filterNotNull()

        // When no typeName is given, as for named types loaded through toPatternEntry, the node
        // names fall back to the fixed placeholder RALRARO_TYPE.
        return XMLPattern(
            XMLTypeData(
                typeName ?: "RALRARO_TYPE",
                typeName ?: "RALRARO_TYPE",
                nodes = individualPatterns,
            ),
        )
    }

    private fun elementPattern(element: XSElementDeclaration, attributes: Map<String, String> = emptyMap()): Pattern {
        // A type definition that is neither complex nor simple falls back to a plain
        // StringPattern.
        return when (val type = element.typeDefinition) {
            is XSComplexTypeDefinition -> complexTypePattern(type, element.name)
            is XSSimpleTypeDefinition -> XMLPattern(
                XMLTypeData(
                    element.name,
                    element.name,
                    attributes.mapValues { it.value.toExactValuePattern() },
                    listOf(simpleTypePattern(type)),
                ),
            )
            else -> StringPattern()
        }
    }

    private fun XSElementDeclaration.typeName(): String =
        typeDefinition.run { namespace?.let { "{${namespace}}:$name" } ?: name }

    private fun XSElementDeclaration.qualifiedTypeName(): String {
        // This depends on the Xerces implementation class XSElementDecl to read the type name as
        // written in the schema. Any other implementation throws.
        val element = this as? XSElementDecl
            ?: throw IllegalStateException("Component found without type")
        val unresolvedTypeName = element.fUnresolvedTypeName
        // When no unresolved name is recorded, the resolved type's namespace and name are used
        // instead.
        if (unresolvedTypeName == null) {
            return namespacedName(element.fType.namespace, element.fType.name)
        }

        // A written type tns:Order, with tns mapped to urn:a in the document's prefixes, yields
        // {urn:a}:Order. An unprefixed name yields just the local part with no namespace, and an
        // unknown prefix throws in resolveNamespace.
        return unresolvedTypeName.prefix?.let { prefix ->
            namespacedName(resolveNamespace(prefix), element.fUnresolvedTypeName.localpart)
        } ?: unresolvedTypeName.localpart
    }

    private fun namespacedName(namespace: String?, localPart: String): String =
        namespace?.let { "{$it}:$localPart" } ?: localPart

    private fun resolveNamespace(prefix: String): String {
        return namespaces.resolvePrefix(prefix)
            ?: throw IllegalStateException("Namespace not found for prefix $prefix")
    }

    private fun XSElementDeclaration.qualifiedElementName(): String {
        val elementName = name ?: throw IllegalStateException("Element found without name")
        return namespace?.let { "{$it}:$elementName" } ?: elementName
    }

    private fun XSObject.qualifiedName(): String {
        val objectName = name ?: throw IllegalStateException("Component found without name")
        return namespace?.let { "{$it}:$objectName" } ?: objectName
    }

    private fun particleAttributes(particle: XSParticle?): Map<String, String> = when {
        particle == null -> emptyMap()
        // The maxOccurs check runs first, so a particle with minOccurs 0 and maxOccurs unbounded
        // is marked multiple, not optional. A required single particle gets no attribute.
        particle.maxOccurs > 1 || particle.maxOccursUnbounded -> mapOf(
            "ralraro_occurs" to "multiple",
        )
        particle.minOccurs == 0 -> mapOf(
            "ralraro_occurs" to "optional",
        )
        else -> emptyMap()
    }

    private fun simpleTypePattern(simpleType: XSSimpleTypeDefinition): Pattern =
        when (simpleType.builtInKind) {
            // Enumeration facets take priority over length and pattern facets. Length facets are
            // parsed with toInt, and only the first lexical pattern is kept as the regex.
            XSConstants.STRING_DT, XSConstants.TOKEN_DT ->
                simpleType.enumValues().takeIf { it.isNotEmpty() }?.let { EnumPattern(it) }
                    ?: StringPattern(
                        maxLength = simpleType.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MAXLENGTH)?.toInt(),
                        minLength = simpleType.getLexicalFacetValue(XSSimpleTypeDefinition.FACET_MINLENGTH)?.toInt(),
                        regex = simpleType.lexicalPattern?.firstOrNull()?.toString(),
                    )
            // Only these three integer kinds are recognised. Other built-in kinds, such as
            // SHORT_DT, reach the else branch and become unconstrained strings.
            XSConstants.INTEGER_DT, XSConstants.INT_DT, XSConstants.LONG_DT -> NumberPattern(isDoubleFormat = false)
            XSConstants.DOUBLE_DT, XSConstants.DECIMAL_DT, XSConstants.FLOAT_DT -> NumberPattern(isDoubleFormat = true)
            XSConstants.DATE_DT -> DatePattern
            XSConstants.DATETIME_DT -> DateTimePattern
            XSConstants.TIME_DT -> TimePattern
            XSConstants.BOOLEAN_DT -> BooleanPattern()
            else -> StringPattern()
        }

    /**
     * This collects every enumeration value across all multi-value facets, converting each parsed
     * actual value into a scalar.
     */
    private fun XSSimpleTypeDefinition.enumValues(): List<Value> =
        (this.multiValueFacets ?: emptyList())
            .filterIsInstance<XSMultiValueFacet>()
            .map { it.enumerationValues ?: emptyList() }
            .flatten()
            .filterIsInstance<XSValue>()
            .map { it.actualValue.toScalarValue() }

    /**
     * Xerces actual values of other types fall back to their string form rather than failing.
     */
    private fun Any?.toScalarValue(): ScalarValue = when (this) {
        is String -> StringValue(this)
        is Boolean -> BooleanValue(this)
        is Number -> NumberValue(this)
        null -> NullValue
        else -> StringValue(this.toString())
    }

    private fun String.toExactValuePattern(): ExactValuePattern = ExactValuePattern(StringValue(this))

    /**
     * Patterns other than XMLPattern pass through unchanged. Because the given attributes sit on
     * the right of plus, they replace any existing attributes with the same name.
     */
    private fun Pattern.withAttributes(attributes: Map<String, String>): Pattern {
        if (this !is XMLPattern) {
            return this
        }

        val typeData = pattern
        return copy(
            pattern = typeData.copy(
                attributes = typeData.attributes + attributes.mapValues { it.value.toExactValuePattern() },
            ),
        )
    }
}
