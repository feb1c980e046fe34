/*
 * Converts AsyncAPI component schemas, references, multi-format (XML, Avro, JSON) schemas and
 * parsed Avro `Schema` objects into Ralraro `Pattern` trees, and resolves message correlation IDs.
 * `buildPatterns` resolves each named schema through `resolveSchemaRef` and hands it to
 * `patternForSchema`. That method tries a fixed chain of builders and keeps the first non-null
 * result: message ref, deferred ref, oneOf, allOf, const, union type, then single type. Refs to
 * component schemas become `DeferredPattern` keys shaped like the "(Name)" keys `buildPatterns`
 * returns. The `excluded` set travels down the recursion so that a schema already being expanded
 * by `allOfPattern` is not expanded again. The companion holds Avro conversion and a shared
 * lenient `ObjectMapper`.
 */
package io.ralraro.async.internal.bindings

import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.schemas.asyncapi.multiformat.AvroFormatSchema
import com.asyncapi.schemas.asyncapi.multiformat.JsonFormatSchema
import com.asyncapi.schemas.asyncapi.multiformat.MultiFormatSchema
import com.asyncapi.schemas.asyncapi.multiformat.XMLFormatSchema
import com.asyncapi.v2._6_0.model.channel.message.Message
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.ExecutionMode
import io.ralraro.async.internal.constraints.SchemaConstraint
import io.ralraro.async.internal.avro.AvroPattern
import io.ralraro.async.internal.client.config.SchemaRegistryProps
import io.ralraro.async.internal.pattern.jsonschema.JsonSchemaPattern
import io.ralraro.async.internal.messages.AnythingAvroPattern
import io.ralraro.async.internal.messages.CorrelationId
import io.ralraro.async.internal.pathing.unescapeJsonPointer
import io.ralraro.async.internal.schemaregistry.SchemaRegistryLoader
import io.ralraro.async.internal.xsd.XmlPatternParser
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.Base64StringPattern
import io.ralraro.core.pattern.BinaryPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DatePattern
import io.ralraro.core.pattern.DateTimePattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EmailPattern
import io.ralraro.core.pattern.EmptyStringPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.UUIDPattern
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.pattern.toJSONObjectPattern
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.utilities.toValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.toBigDecimal
import java.io.File
import org.apache.avro.Schema

/**
 * Builds Ralraro patterns from AsyncAPI components. Schema refs become DeferredPattern keys like
 * "(Name)", which match the keys that buildPatterns produces.
 */
class AsyncApiPatternBuilder(
    private val schemas: Map<String, Any>,
    private val messages: Map<String, Any>,
    private val correlationIds: Map<String, Any>,
    private val mode: ExecutionMode,
    private val specVersion: AsyncApiVersion,
    private val baseDir: File,
    private val registryProps: SchemaRegistryProps?
) {
    /**
     * Stateless helpers that need no instance: Avro-to-pattern conversion and the shared JSON
     * mapper.
     */
    companion object {
        private const val REF_PREFIX = "#/"
        private const val CORRELATION_ID_REF_PREFIX = "#/components/correlationIds/"

        /**
         * Returns the companion itself, so callers can reach `toPattern` through this property.
         */
        val avroFactory: Companion get() = this

        /**
         * Unknown fields are dropped instead of failing, so loosely typed nodes can be re-read as
         * `AsyncAPISchema` by `convertValue` and `readValue`.
         */
        private val objectMapper = ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        /**
         * Maps an Avro schema recursively by type; `properties` carries the custom props of the
         * enclosing field or schema so constraints such as min length reach the primitive leaf.
         * Example: a record field "age" typed ["null","int"] becomes key "age?" mapped to an
         * `AnyPattern` of `NullPattern` and an int `NumberPattern`.
         */
        fun toPattern(schema: Schema, properties: Map<String, Any> = emptyMap()): Pattern = when (schema.type) {
            // Fields whose schema can be null get a "?" key suffix; each field's own props are
            // passed down to its type.
            Schema.Type.RECORD -> JSONObjectPattern(schema.fields.associate { field ->
                (if (isNullable(field.schema())) field.name() + "?" else field.name()) to toPattern(field.schema(), field.objectProps)
            })
            // Element patterns receive the array schema's own props, not those of the field
            // holding the array.
            Schema.Type.ARRAY -> toPattern(schema.elementType, schema.objectProps).let { ListPattern(it) }
            // An Avro map has no fixed keys, so every key is treated as an additional property
            // constrained by the value pattern.
            Schema.Type.MAP -> AdditionalProperties.PatternConstrained(toPattern(schema.valueType, schema.objectProps)).let {
                JSONObjectPattern(additionalProperties = it)
            }
            // Each branch sees the outer properties merged with its own; on a duplicate key the
            // branch's value wins because it is the right operand of `+`.
            Schema.Type.UNION -> AnyPattern(schema.types.map { toPattern(it, properties + it.objectProps) }, extensions = emptyMap())
            Schema.Type.ENUM -> EnumPattern(schema.enumSymbols.map { parsedValue(it) })
            // Only values that are exactly `Int` or `String` become constraints; anything else
            // casts to null and leaves the bound unset.
            Schema.Type.STRING -> StringPattern(
                minLength = properties.get(SchemaConstraint.MIN_LENGTH.key) as? Int,
                maxLength = properties.get(SchemaConstraint.MAX_LENGTH.key) as? Int,
                regex = properties.get(SchemaConstraint.REGEX.key) as? String
            )
            Schema.Type.BOOLEAN -> BooleanPattern()
            // INT gets default bounds from `intPatternOf`; the other numeric types stay unbounded
            // unless props give limits.
            Schema.Type.INT -> intPatternOf(properties)
            // LONG gives `isDoubleType` false, while DOUBLE and FLOAT give true.
            Schema.Type.LONG, Schema.Type.DOUBLE, Schema.Type.FLOAT -> numberPatternOf(properties, schema.type != Schema.Type.LONG)
            // Any other Avro type, such as FIXED or BYTES, falls through to the exception below.
            Schema.Type.NULL -> NullPattern
            else -> throw ContractException("Unsupported Avro schema type: '${schema.type.name}'")
        }

        private fun numberPatternOf(
            properties: Map<String, Any>,
            isDoubleType: Boolean
        ): NumberPattern {
            // Any `Number` is accepted and widened to `BigDecimal`; a missing bound stays null,
            // meaning no limit.
            val minimum = (properties[SchemaConstraint.MINIMUM.key] as? Number)?.toBigDecimal()
            val maximum = (properties[SchemaConstraint.MAXIMUM.key] as? Number)?.toBigDecimal()
            // Exclusivity flags must be booleans; any other value counts as false.
            val exclusiveMin = (properties[SchemaConstraint.EXCLUSIVE_MINIMUM.key] as? Boolean) ?: false
            val exclusiveMax = (properties[SchemaConstraint.EXCLUSIVE_MAXIMUM.key] as? Boolean) ?: false

            return NumberPattern(
                minimum = minimum,
                exclusiveMinimum = exclusiveMin,
                maximum = maximum,
                exclusiveMaximum = exclusiveMax,
                isDoubleType = isDoubleType
            )
        }

        private fun intPatternOf(properties: Map<String, Any>): NumberPattern {
            // Bounds default to the full `Int` range, so an unconstrained int accepts
            // -2147483648..2147483647 inclusive. A bound stored as a `Long` fails `as? Int` and
            // also falls back to the default.
            val min = ((properties[SchemaConstraint.MINIMUM.key] as? Int) ?: Int.MIN_VALUE).toBigDecimal()
            val max = ((properties[SchemaConstraint.MAXIMUM.key] as? Int) ?: Int.MAX_VALUE).toBigDecimal()
            val exclusiveMin = (properties[SchemaConstraint.EXCLUSIVE_MINIMUM.key] as? Boolean) ?: false
            val exclusiveMax = (properties[SchemaConstraint.EXCLUSIVE_MAXIMUM.key] as? Boolean) ?: false

            return NumberPattern(
                minimum = min,
                exclusiveMinimum = exclusiveMin,
                maximum = max,
                exclusiveMaximum = exclusiveMax,
                isDoubleType = false
            )
        }

        /**
         * Decides whether a record field's key gets the "?" suffix.
         */
        private fun isNullable(schema: Schema): Boolean {
            // UNION without NULL is treated as non-null : example: ["string", "int"]
            if(schema.type == Schema.Type.UNION) {
                // Matches on branch names, where the Avro null type is named "null":
                // ["null","string"] gives true, while ["string","int"] gives false.
                return schema.types.map { it.name }.contains("null")
            }
            // NULL used as a single type is treated as nullable
            return schema.type == Schema.Type.NULL
        }

        /**
         * Keeps the registry's raw text next to its parsed form because `JsonSchemaPattern` is
         * built from both.
         */
        private data class RegistryJsonSchema(val rawSchema: String, val schema: AsyncAPISchema)
    }

    /**
     * Entries that are `Reference`s are resolved to their target schema first. Each failure is
     * rethrown as a `ContractException` tagged with the execution mode and carrying the original
     * cause. Output keys are wrapped in parentheses so they match `DeferredPattern` keys.
     */
    fun buildPatterns(excluded: Set<AsyncAPISchema> = emptySet()): Map<String, Pattern> =
        schemas.mapValues { (name, schemaOrRef) ->
            val schema = when (schemaOrRef) {
                is Reference -> resolveSchemaRef(schemaOrRef.ref)
                else -> schemaOrRef as AsyncAPISchema
            }

            // The stack trace is printed before wrapping, so the cause reaches stderr even if the
            // caller swallows the exception.
            runCatching { patternForSchema(schema, excluded) }.getOrElse {
                it.printStackTrace()
                throw ContractException("${mode.tag()} Error parsing schema $schemaOrRef", exceptionCause = it)
            }
        }.mapKeys { (name, _) -> "($name)" }

    /**
     * Dispatches on the node's runtime type; null gives null, and an unrecognised type throws.
     */
    fun patternFor(node: Any?, excluded: Set<AsyncAPISchema> = emptySet()): Pattern? = when (node) {
        null -> null
        is AsyncAPISchema -> patternForSchema(node, excluded)
        is Reference -> patternForReference(node, excluded)
        is MultiFormatSchema<*> -> when (node) {
            is XMLFormatSchema -> XmlPatternParser.fromSchema(node, baseDir, mode)
            is AvroFormatSchema -> {
                // In VALIDATE mode Avro schemas are not parsed; otherwise registry properties are
                // required to build the Avro pattern.
                if (mode == ExecutionMode.VALIDATE) AnythingAvroPattern(mode)
                else if (registryProps == null) throw ContractException("Error while parsing the avro schema: Schema Registry properties are not provided in the Ralraro configuration file.")
                else AvroPattern.create(node, baseDir, mode, registryProps)
            }
            is JsonFormatSchema -> if (mode == ExecutionMode.VALIDATE) AnythingPattern else {
                // A JSON-format schema whose ref contains the registry URL placeholder is fetched
                // from the schema registry; any other is converted in place to an
                // `AsyncAPISchema`.
                val ref = node.schema.ref
                if (ref != null && ref.contains("<SCHEMA_REGISTRY_URL>")) {
                    if (registryProps == null) throw ContractException("Error while parsing the JSON schema: Schema Registry properties are not provided in the Ralraro configuration file.")
                    // The fetched schema is turned into a pattern recursively, and the raw text is
                    // kept alongside it.
                    val registryJsonSchema = fetchRegistryJsonSchema(ref, registryProps)
                    JsonSchemaPattern(
                        patternFor(registryJsonSchema.schema)
                            ?: throw ContractException("Error while parsing JSON schema from '$ref'."),
                        registryJsonSchema.rawSchema
                    )
                } else objectMapper.convertValue(node.schema, AsyncAPISchema::class.java).let { patternFor(it) }
            }
            else -> throw ContractException("${mode.tag()} Unable to parse the schema: $node")
        }
        else -> throw ContractException("${mode.tag()} Unable to parse the schema: $node")
    }

    /**
     * Order matters here. `deferredPattern` returns non-null for any ref, so message refs must be
     * checked first to be inlined. Any ref also wins over the oneOf, allOf, const and type
     * keywords on the same schema.
     */
    internal fun patternForSchema(schema: AsyncAPISchema, excluded: Set<AsyncAPISchema>): Pattern =
        messageRefPattern(schema.ref, excluded) ?: deferredPattern(schema.ref) ?: oneOfPattern(schema.oneOf, excluded) ?:
        allOfPattern(schema, excluded) ?: constPattern(schema.constValue) ?:
        unionTypePattern(schema, excluded) ?: singleTypePattern(schema, excluded)

    /**
     * `deferredPattern` succeeds for every non-null ref, so `EmptyStringPattern` is produced only
     * when the ref is null.
     */
    private fun patternForReference(reference: Reference, excluded: Set<AsyncAPISchema>): Pattern =
        messageRefPattern(reference.ref, excluded) ?: deferredPattern(reference.ref) ?: EmptyStringPattern

    /**
     * Merges the flattened allOf parts and the schema itself into one object pattern; returns null
     * when there is no allOf or the schema is already being expanded.
     */
    private fun allOfPattern(schema: AsyncAPISchema, excluded: Set<AsyncAPISchema> = emptySet()): Pattern? {
        schema.allOf ?: return null
        if (schema in excluded) return null
        // The schema itself is folded in last, so its own properties override those of its parts.
        // Example: part A has optional "id" as string, and the schema has "id" as integer with
        // required ["id"]; the result holds "id" as integer and required.
        val collectedProperties: Map<String, Pattern> = (allOfSchemas(schema) + schema).fold(emptyMap()) { collected, part ->
            val requiredKeys = part.required ?: emptyList()
            // Adding both the parent and the part to `excluded` stops a nested allOf that reaches
            // them again from expanding them a second time.
            val parsedParts = propertyPatterns(part, requiredKeys, excluded + setOf(schema, part))
            mergeProperties(collected, parsedParts, requiredKeys)
        }
        // Property counts and additionalProperties come only from the outer schema, never from the
        // parts.
        return collectedProperties.toJSONObjectPattern().copy(
            minProperties = schema.minProperties,
            maxProperties = schema.maxProperties,
            additionalProperties = additionalPropertiesOf(schema.additionalProperties, excluded)
        )
    }

    private fun mergeProperties(
        collected: Map<String, Pattern>,
        parsedParts: Map<String, Pattern>,
        requiredKeys: List<String>
    ): Map<String, Pattern> {
        // Keys are compared without the "?" suffix, so a later "id" replaces an earlier "id?" and
        // the other way round.
        val overriddenKeys = parsedParts.keys.map { withoutOptionality(it) }.toSet()
        val preservedCollected = collected.filterKeys { withoutOptionality(it) !in overriddenKeys }
        val merged = preservedCollected + parsedParts
        // A part's required list can promote properties defined by earlier parts. Example: A
        // defines optional "id?" and B only lists required ["id"]; the result is "id" with A's
        // pattern.
        return requiredKeys.fold(merged) { current, requiredKey -> current.markRequired(requiredKey) }
    }

    /**
     * Promotes "key?" to "key" with the same pattern; it is a no-op when no optional entry exists.
     */
    private fun Map<String, Pattern>.markRequired(requiredKey: String): Map<String, Pattern> {
        val optionalKey = "$requiredKey?"
        val value = this[optionalKey] ?: return this
        return (this - optionalKey) + (requiredKey to value)
    }

    /** Resolves the flattened [AsyncAPISchema] parts for [schema], expanding any `$ref` to elsewhere in components. */
    private fun allOfSchemas(schema: AsyncAPISchema): List<AsyncAPISchema> {
        // A schema without allOf is its own single part. Members with a ref are resolved and
        // flattened recursively, while inline members are kept as they are, even if they carry
        // their own allOf.
        val members = schema.allOf ?: return listOf(schema)
        return members.flatMap { member ->
            when (val memberRef = member.ref) {
                null -> listOf(member)
                else -> allOfSchemas(resolveSchemaRef(memberRef))
            }
        }
    }

    private fun unionTypePattern(schema: AsyncAPISchema, excluded: Set<AsyncAPISchema>): Pattern? {
        // Handles a list-valued type such as ["string","null"]. Each entry is built from a
        // converted schema whose type is set to that one value, and the results are combined into
        // an `AnyPattern`.
        val types = schema.type as? Collection<*> ?: return null
        val list: List<Pattern> = types.map {
            objectMapper.convertValue(schema, AsyncAPISchema::class.java).apply { type = it }.let { patternForSchema(it, excluded) }
        }
        return AnyPattern(list, extensions = emptyMap())
    }

    /**
     * An enum takes precedence over the declared type; for strings, the format picks a specialised
     * pattern before falling back to length and regex.
     */
    private fun singleTypePattern(schema: AsyncAPISchema, excluded: Set<AsyncAPISchema>): Pattern = when {
        schema.enumValue != null -> enumPattern(schema.enumValue!!)
        else -> when (val type = schema.type) {
            "string" -> when (schema.format) {
                "date" -> DatePattern
                "date-time" -> DateTimePattern
                "email" -> EmailPattern()
                "uuid" -> UUIDPattern
                "byte" -> Base64StringPattern()
                "binary" -> BinaryPattern()
                else -> stringPattern(schema)
            }
            "number" -> numberPattern(schema, true)
            "integer" -> numberPattern(schema, false)
            "boolean" -> BooleanPattern()
            "object" -> objectPattern(schema, excluded)
            "array" -> arrayPattern(schema, excluded)
            "null" -> NullPattern
            // A schema with no type accepts anything; an unrecognised type string throws.
            null -> AnythingPattern
            else -> throw ContractException("No type was specified")
        }
    }

    /**
     * Example: ["a", 1, null] gives `hasNullValue` true and `mixedTypes` true, because the two
     * non-null values have different display types.
     */
    private fun enumPattern(enumValues: List<Any?>): Pattern =
        enumValues.map { toValue(it) }.let { values ->
            EnumPattern(
                values = values,
                hasNullValue = values.any { it is NullValue },
                mixedTypes = values.filterNot { it is NullValue }.map { it.displayableType() }.distinct().size > 1
            )
        }

    /**
     * A null const is treated as absent, so any schema without const falls through to the
     * type-based builders.
     */
    private fun constPattern(value: Any?): Pattern? =
        if (value == null) null else toValue(value).let { ExactValuePattern(it) }

    private fun stringPattern(schema: AsyncAPISchema) = StringPattern(
        minLength = schema.minLength,
        maxLength = schema.maxLength,
        regex = schema.pattern
    )

    private fun numberPattern(schema: AsyncAPISchema, isDoubleType: Boolean): Pattern {

        // A numeric exclusiveMinimum doubles as the bound. exclusiveMinimum: 5 gives minimum 5,
        // exclusive. If minimum is also set, the stricter of the two lower bounds is used.
        val exclusiveMin = schema.exclusiveMinimum.let { it != null && (schema.minimum == null || it >= schema.minimum!!) }
        val min = if (exclusiveMin) schema.exclusiveMinimum else schema.minimum
        // `maximum` is used as the bound when set; otherwise `exclusiveMaximum` supplies it.
        // Example: exclusiveMaximum 10 alone gives maximum 10, exclusive.
        val max = schema.maximum ?: schema.exclusiveMaximum
        val exclusiveMax = schema.exclusiveMaximum != null

        return NumberPattern(
            minimum = min,
            exclusiveMinimum = exclusiveMin,
            maximum = max,
            exclusiveMaximum = exclusiveMax,
            isDoubleType = isDoubleType
        )
    }

    /**
     * Each alternative is built with the same `excluded` set; an empty list yields an `AnyPattern`
     * with no alternatives.
     */
    private fun oneOfPattern(nodeList: List<AsyncAPISchema>?, excluded: Set<AsyncAPISchema>): Pattern? {
        nodeList ?: return null
        return nodeList.map { schema -> patternForSchema(schema, excluded) }.let { AnyPattern(it, extensions = emptyMap()) }
    }

    /**
     * Only refs into components/messages are handled, and they are inlined as the message
     * payload's pattern rather than deferred.
     */
    private fun messageRefPattern(ref: String?, excluded: Set<AsyncAPISchema>): Pattern? {
        ref ?: return null
        if (ref.startsWith("#/components/messages/").not()) return null

        return patternForSchema(resolveSchemaRef(ref), excluded)
    }

    /**
     * Example: "#/components/schemas/Order" becomes `DeferredPattern("(Order)")`, matching the key
     * `buildPatterns` gives that schema.
     */
    private fun deferredPattern(ref: String?): Pattern? {
        ref ?: return null
        val key = "(${componentName(ref)})"
        return DeferredPattern(key)
    }

    /**
     * For a `Reference`, the schema is looked up by its component name. If the schema found
     * carries a ref, the last path segment of that ref is followed through `namedPattern`.
     */
    private fun headerPattern(headerJson: Any?): Pattern = when (headerJson) {
        is Reference -> {
            val headerKey = refName(headerJson)
            val node: AsyncAPISchema = schemas[headerKey]!! as AsyncAPISchema
            val alias = node.ref.let { it?.split("/")?.last() }
            namedPattern(alias, node)
        }
        is AsyncAPISchema -> {
            val alias = headerJson.ref.let { it?.split("/")?.last() }
            namedPattern(alias, headerJson)
        }
        else -> throw ContractException("Unsupported header type")
    }

    /**
     * With an alias, the aliased schema is looked up and resolved again through `headerPattern`;
     * otherwise the schema is built with an empty exclusion set.
     */
    private fun namedPattern(alias: String?, header: AsyncAPISchema): Pattern =
        if (alias != null) headerPattern(schemas[alias]!! as AsyncAPISchema)
        else patternForSchema(header, emptySet())

    /**
     * An array without items accepts elements of any kind.
     */
    private fun arrayPattern(node: AsyncAPISchema, excluded: Set<AsyncAPISchema>): Pattern = ListPattern(
        when (val items = node.items) {
            null -> AnythingPattern
            else -> patternForSchema(items as AsyncAPISchema, excluded)
        }
    )

    private fun objectPattern(schema: AsyncAPISchema, excluded: Set<AsyncAPISchema>): JSONObjectPattern {
        val requiredProperties = schema.required ?: emptyList()
        // Keys of properties not listed in required get a "?" suffix.
        val patterns: Map<String, Pattern> = propertyPatterns(schema, requiredProperties, excluded, )
        return JSONObjectPattern(
            patterns,
            minProperties = schema.minProperties,
            maxProperties = schema.maxProperties,
            additionalProperties = additionalPropertiesOf(schema.additionalProperties, excluded),
        )
    }

    /**
     * An absent additionalProperties is treated the same as false. Any value other than true,
     * false or null is read as a schema that every extra key must match.
     */
    private fun additionalPropertiesOf(value: Any?, excluded: Set<AsyncAPISchema>): AdditionalProperties = when {
        value == true -> AdditionalProperties.FreeForm
        value == false || value == null -> AdditionalProperties.NoAdditionalProperties
        else -> objectMapper.convertValue(value, AsyncAPISchema::class.java).let { addPropSchema ->
            AdditionalProperties.PatternConstrained(patternForSchema(addPropSchema, excluded))
        }
    }

    /**
     * Required names stay bare and all others get "?". Each property is built from either an
     * inline schema or a `Reference`.
     */
    private fun propertyPatterns(schema: AsyncAPISchema, requiredProperties: List<String>, excluded: Set<AsyncAPISchema>): Map<String, Pattern> =
        schema.properties.orEmpty().map { (key, propSchemaOrRef) ->
            (if(requiredProperties.contains(key)) {
                key
            }else {
                "$key?"
            }) to try {
                when(propSchemaOrRef) {
                    is AsyncAPISchema -> patternForSchema(propSchemaOrRef, excluded)
                    else -> patternForReference(propSchemaOrRef as Reference, excluded)
                }
            }
            catch(e: Throwable) {
                // Wrapping at each level adds the property name, so a failure deep in nested
                // objects carries a chain of causes naming each key on the path.
                throw ContractException("Error parsing key \"$key\"", exceptionCause = e)
            }
        }.toMap()

    /**
     * Inline messages are handed straight to `CorrelationId.from`. A reference must point under
     * components/correlationIds, and `require` raises `IllegalArgumentException` when it does not.
     */
    fun describeMessage(jsonMessage: Any): CorrelationId {
        if (jsonMessage !is Reference) return CorrelationId.from(jsonMessage, specVersion)

        val ref = jsonMessage.ref
        val schemaPath = refName(jsonMessage)
        require(ref.startsWith(REF_PREFIX)) { "Only internal references are supported. Got: $ref" }
        require(ref.startsWith(CORRELATION_ID_REF_PREFIX)) { "Only correlation IDs references are supported. Got: $ref" }

        // The lookup uses the last unescaped segment of the ref; an unknown name raises
        // `ContractException` with the ref as its breadcrumb.
        val bindings = correlationIds[schemaPath] ?: throw ContractException("Correlation ID $schemaPath not found", breadCrumb = ref)
        return CorrelationId.from(bindings, specVersion)
    }

    private fun refName(reference: Reference) = componentName(reference.ref)

    /**
     * The string is split on the last "/" before unescaping, so "#/components/schemas/a~1b" yields
     * "a/b".
     */
    private fun componentName(input: String) = unescapeJsonPointer(input.substringAfterLast("/"))

    /**
     * Fetches the schema text from the registry and parses it with the lenient mapper, so fields
     * that `AsyncAPISchema` does not declare are dropped.
     */
    private fun fetchRegistryJsonSchema(reference: String, registryProps: SchemaRegistryProps): RegistryJsonSchema {
        val schemaText = SchemaRegistryLoader.fetchSchema(reference, registryProps)
        val schemaObject = objectMapper.readValue(schemaText, AsyncAPISchema::class.java)
        return RegistryJsonSchema(schemaText, schemaObject)
    }

    /**
     * Picks the component kind by substring. Message refs resolve to the payload schema, following
     * chained refs; schema refs resolve to the named entry, also following a ref stored there. A
     * missing name fails with `NullPointerException` from `!!`.
     */
    private fun resolveSchemaRef(ref: String): AsyncAPISchema {
        val componentRefName = componentName(ref)
        return when {
            ref.contains("components/messages") -> {
                // Versions 2 and 3 of the AsyncAPI model use distinct `Message` classes, so each
                // needs its own cast.
                if (specVersion == AsyncApiVersion.V2) {
                    val message = messages[componentRefName]!! as Message
                    when (val payload = message.payload) {
                        is AsyncAPISchema -> payload
                        else -> resolveSchemaRef((payload as Reference).ref)
                    }
                } else {
                    val message = messages[componentRefName]!! as com.asyncapi.v3._0_0.model.channel.message.Message
                    when (val payload = message.payload) {
                        is AsyncAPISchema -> payload
                        else -> resolveSchemaRef((payload as Reference).ref)
                    }
                }
            }
            // A components/schemas entry may itself be a `Reference`, which is resolved again
            // until a concrete schema is reached.
            ref.contains("components/schemas") -> {
                when(val schemaOrRef: Any? = schemas[componentRefName]) {
                    is Reference -> resolveSchemaRef(schemaOrRef.ref)
                    else -> (schemaOrRef!! as AsyncAPISchema)
                }
            }
            else -> throw ContractException("Referenced entity: $ref not found in either components/messages and component/schemas")
        }
    }
}
