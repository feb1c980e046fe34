/*
 * Wraps the types loaded from one XSD file as a single Pattern that matches XML values against a
 * chosen root type. The factory takes an AsyncAPI multi-format schema whose schema is a file
 * reference such as "orders.xsd#tns:Order". It loads that file through SpecPatternLoader and keeps
 * the type map, prefix bindings and default namespace. When matching, resolvePattern turns the
 * part after '#' into a key of the type map and delegates to that pattern, using a resolver built
 * over the same map.
 */
package io.ralraro.async.internal.xsd

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.schemas.asyncapi.multiformat.XMLFormatSchema
import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.schema.SpecPatternLoader
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.Value
import io.ralraro.core.value.toXMLNode
import java.io.File

/**
 * Keys of patterns are names in parentheses, either plain or of the form "({namespace}:local)".
 * schemaName only appears in error messages.
 */
class XmlPatternParser(val patterns: Map<String, Pattern>, private val schemaName: String, private val rootReference: String?, private val namespacePrefixes: Map<String, String>, private val targetNamespace: String?): Pattern {

    constructor(loader: SpecPatternLoader, rootReference: String?) : this(loader.patterns, loader.sourcePath, rootReference, loader.prefixToNamespace, loader.defaultNamespace)

    companion object Factory {
        // Only a Reference schema is accepted; any other schema object throws.
        fun fromSchema(schema: XMLFormatSchema, file: File, executionMode: ExecutionMode): XmlPatternParser {
            val schemaObject: Any = schema.schema
            when(schemaObject) {
                is Reference -> {
                    // For example, "orders.xsd#tns:Order" becomes ("orders.xsd", "tns:Order"). A
                    // ref without '#' gives the whole ref and a null root.
                    val (schemaPath, rootReference) = splitReference(schemaObject.ref)
                    val patternMap = SpecPatternLoader.fromFile(resolveSchemaFile(schemaPath, file))
                    return XmlPatternParser(patternMap.patterns, schemaPath, rootReference, patternMap.prefixToNamespace, patternMap.defaultNamespace)
                }
                else -> throw Exception("This XML schema format is not supported. Please provide the schema as a file reference.")
            }
        }

        // An absolute schema path is used as is. A relative one resolves against the directory
        // holding the spec file, so "xsd/a.xsd" next to "/specs/api.yaml" gives
        // "/specs/xsd/a.xsd".
        private fun resolveSchemaFile(
            schemaPath: String,
            file: File
        ) =
            if (File(schemaPath).isAbsolute) File(schemaPath) else (file.absoluteFile.parentFile?.resolve(
                schemaPath
            ) ?: throw IllegalStateException("Invalid path: ${file.path}"))

        private fun splitReference(ref: String): Pair<String, String?> = when {
            // Splits at the first '#', so any later '#' stays in the root part.
            ref.contains("#") -> Pair(ref.substringBefore("#"), ref.substringAfter("#"))
            else -> Pair(ref, null)
        }
    }

    override val typeAlias: String
        get() = "(xsd_matcher)"
    override val typeName: String
        get() = "XSD matcher"
    override val pattern: Any
        get() = patterns

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        TODO()
    }

    override fun generate(resolver: Resolver): Value {
        TODO()
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        TODO()
    }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        // The new resolver knows every XSD type, so references inside the root pattern can be
        // looked up while matching.
        return Resolver(newPatterns = patterns).let {
            resolvePattern().matches(sampleData, it)
        }
    }

    /**
     * Chooses the lookup key from the form of rootReference, and every miss throws
     * ContractException.
     */
    private fun resolvePattern(): Pattern {
        if (rootReference == null) {
            // With no root given, the first entry in the map's iteration order is used.
            return patterns.entries.firstOrNull()?.value ?: throw ContractException("No types found in XSD file $schemaName")
        }
        // A reference already in "{namespace}:name" form is only wrapped in parentheses. This
        // check runs before the ':' checks because the namespace itself may contain ':'.
        if (rootReference.startsWith("{")) {
            return patterns["($rootReference)"] ?: throw ContractException("No schema found for $rootReference in XSD file $schemaName")
        }

        if (!rootReference.contains(":")) {
            // Non-prefixed reference: treat as local or default namespace
            if (targetNamespace != null) {
                // For example, "Order" with target namespace "urn:shop" looks up
                // "({urn:shop}:Order)".
                val qualifiedName = "{$targetNamespace}:$rootReference"
                return patterns["($qualifiedName)"] ?: throw ContractException("No schema found for $rootReference (resolved to $qualifiedName) in XSD file $schemaName")
            } else {
                return patterns["($rootReference)"] ?: throw ContractException("No schema found for $rootReference in XSD file $schemaName")
            }
        }

        // Prefixed reference like 'prefix:local'
        val parts = rootReference.split(":")
        // "tns:Order" splits into two parts, while "a:b:c" splits into three and is rejected.
        if (parts.size != 2)
            throw ContractException("A pattern reference must have be of the form prefix:name, {namespace}:name, or just name. There should be one ':'.")

        val (prefix, localPart) = parts
        val namespace = namespacePrefixes[prefix] // Look up the namespace bound to the prefix
        // For example, prefix "tns" bound to "urn:shop" turns "tns:Order" into the key
        // "({urn:shop}:Order)".
        val qualifiedName = "{$namespace}:$localPart"
        return patterns["($qualifiedName)"] ?: throw ContractException("No schema found for $rootReference (resolved to $qualifiedName) in XSD file $schemaName")
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        TODO()
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        TODO()
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        TODO()
    }

    override fun parse(value: String, resolver: Resolver): Value {
        // Parses the text into an XML node value without consulting the type map.
        return value.toXMLNode()
    }
}
