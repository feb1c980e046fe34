/*
 * Turns AsyncAPI component schemas, message payloads and correlation IDs into pattern objects, and
 * its companion does the same for Apache Avro schemas. parseSchemas and parseAny are the entry
 * points, and both go through parseSchemaObject. That method tries, in order, a message reference,
 * any other reference, oneOf, allOf and finally the declared type. References to component schemas
 * are not expanded: they become DeferredPatterns named "(Name)", the same key form parseSchemas
 * gives its output, whereas message references and array item references are resolved and parsed
 * in place. The only state passed between calls is the visited set, which grows only inside
 * parseAllOf.
 */
package io.ralraro.async.core.schemapatterns

import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.schemas.asyncapi.multiformat.AvroFormatSchema
import com.asyncapi.schemas.asyncapi.multiformat.MultiFormatSchema
import com.asyncapi.schemas.asyncapi.multiformat.XMLFormatSchema
import com.asyncapi.v2._6_0.model.channel.message.Message
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.avro.schema.AvroSchemaPattern
import io.ralraro.async.core.correlation.CorrelationRef
import io.ralraro.async.core.impl.xml.schema.XmlSchemaPatternFactory
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EmptyStringPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.pattern.toJSONObjectPattern
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import java.io.File

/**
 * Values in schemas are either Reference or AsyncAPISchema. Message entries are cast to the 2.6 or
 * 3.0 Message class according to protocolVersion, so the map must hold the model for that version.
 * schemaDir is only handed to the Avro and XML schema factories.
 */
class AsyncApiPatternMapper(
    private val schemas: Map<String, Any>,
    private val messages: Map<String, Any>,
    private val correlationIds: Map<String, Any>,
    private val executionMode: ExecutionMode,
    private val protocolVersion: AsyncApiVersion,
    private val schemaDir: File
) {
    /**
     * A Reference entry is resolved through resolveRef first, and every entry is parsed with the
     * same visited set. Keys are wrapped in parentheses, so "Pet" becomes "(Pet)", matching the
     * names parseDeferredRef produces.
     */
    fun parseSchemas(visited: Set<AsyncAPISchema> = emptySet()): Map<String, Pattern> = schemas.mapValues { (nameRef, it) ->
        val schema = if (it is Reference) resolveRef(it.ref) else it as AsyncAPISchema

        try {
            parseSchemaObject(schema, visited)
        } catch (e: Throwable) {
            e.printStackTrace()
            throw ContractException("${executionMode.tag()} Error parsing schema $it", exceptionCause = e)
        }
    }.mapKeys { key -> "(${key.key})" }

    /**
     * Order of checks: null returns null rather than a pattern, and AsyncAPISchema is tried before
     * Reference and the multi-format types. Anything else throws a ContractException, including a
     * MultiFormatSchema that is neither Avro nor XML.
     */
    fun parseAny(value: Any?, visited: Set<AsyncAPISchema> = emptySet()): Pattern? {
        return when {
            value == null -> null
            value is AsyncAPISchema -> parseSchemaObject(value, visited)
            value is Reference -> parseReference(value, visited)
            value is MultiFormatSchema -> {
                when (value) {
                    is AvroFormatSchema -> AvroSchemaPattern.create(value, schemaDir, executionMode)
                    is XMLFormatSchema -> XmlSchemaPatternFactory.create(value, schemaDir, executionMode)
                    else -> throw ContractException("${executionMode.tag()} Unable to parse the schema: $value")
                }
            }
            else -> throw ContractException("${executionMode.tag()} Unable to parse the schema: $value")
        }
    }

    /**
     * A Reference must point under "#/components/correlationIds/". The require calls throw
     * IllegalArgumentException rather than ContractException. The entry is found by its last path
     * segment, so "#/components/correlationIds/orderId" looks up "orderId".
     */
    fun resolveCorrelationId(value: Any): CorrelationRef {
        if (value !is Reference) return CorrelationRef.parse(value, protocolVersion)

        val ref = value.getRef()
        val refName = value.refName()
        require(ref.startsWith("#/")) { "Only internal references are supported. Got: $ref" }
        require(ref.startsWith("#/components/correlationIds/")) { "Only correlation IDs references are supported. Got: $ref" }

        val correlationId = correlationIds[refName] ?: throw ContractException("Correlation ID $refName not found", ref)
        return CorrelationRef.parse(correlationId, protocolVersion)
    }

    /**
     * parseDeferredRef gives a pattern for every non-null ref, so EmptyStringPattern is reached
     * only when the reference carries no ref string.
     */
    private fun parseReference(reference: Reference, visited: Set<AsyncAPISchema>): Pattern =
        parseMessageRef(reference.getRef(), visited)
            ?: parseDeferredRef(reference.getRef())
            ?: EmptyStringPattern

    /**
     * Order matters here. parseDeferredRef accepts any non-null ref, so a schema with a ref is
     * never checked for oneOf, allOf or type; only a schema without a ref reaches those branches.
     */
    private fun parseSchemaObject(schema: AsyncAPISchema, visited: Set<AsyncAPISchema>): Pattern =
        parseMessageRef(schema.ref, visited)
            ?: parseDeferredRef(schema.ref)
            ?: parseOneOf(schema.oneOf, visited)
            ?: parseAllOf(schema, visited)
            ?: parseByType(schema, visited)

    /**
     * A schema already in visited returns null, and the caller then falls through to parseByType;
     * this ends allOf chains that lead back to a schema being flattened. From each flattened part
     * only its properties and its own required list are used.
     */
    private fun parseAllOf(schema: AsyncAPISchema, visited: Set<AsyncAPISchema> = emptySet()): Pattern? {
        schema.allOf ?: return null
        if (visited.contains(schema)) return null

        val properties = flattenAllOf(schema).map { part ->
            parseProperties(schema = part, required = part.required?: emptyList(), visited = visited + schema + part)
        }

        // The first entry for a key wins; a required key replaces an optional one seen before it
        val joinedProperties = properties.fold(emptyMap<String, Pattern>()) { acc, item ->
            item.entries.fold(acc) { acc, (withOptionalityKey, pattern) ->
                val withoutOptionalityKey = withoutOptionality(withOptionalityKey)
                // Example: part A gives "name?" to a StringPattern and part B gives "name" to a
                // NumberPattern. B's key is absent in both forms, so the result keeps "name" with
                // the NumberPattern and drops "name?". In the reverse order, B's "name?" is
                // skipped because "name" is already present.
                if (withoutOptionalityKey in acc || withOptionalityKey in acc) return@fold acc

                when (withoutOptionalityKey == withOptionalityKey) {
                    true -> acc.plus(withoutOptionalityKey to pattern).minus("${withoutOptionalityKey}?")
                    else -> acc.plus(withOptionalityKey to pattern)
                }
            }
        }

        return joinedProperties.toJSONObjectPattern()
    }

    /**
     * Referenced allOf entries are resolved and flattened recursively, and inline entries are kept
     * as they are. A schema with no allOf, including a resolved target, yields just itself: allOf
     * [ref Base, inline] with a plain Base gives [Base, inline].
     */
    private fun flattenAllOf(schema: AsyncAPISchema): List<AsyncAPISchema> =
        schema.allOf?.flatMap {
            it.ref?.let { ref -> flattenAllOf(resolveRef(ref)) } ?: listOf(it)
        } ?: listOf(schema)

    // A type list such as ["string", "null"] becomes the single type or null
    private fun parseNullableUnion(schema: AsyncAPISchema, visited: Set<AsyncAPISchema>): Pattern? {
        // Only an ArrayList type counts as a type list; a single type string or any other list
        // class returns null here.
        val typeList = schema.type as? ArrayList<*> ?: return null
        if (!typeList.toList().contains("null")) return null

        val nonNullTypes = typeList.filterNot { it == "null" }
        // A list with two or more non-null types, such as ["string", "integer", "null"], returns
        // null, and parseByType then throws.
        if (nonNullTypes.size != 1) return null

        // This rewrites type on the schema object itself for this parse only, and the original
        // type list is put back afterwards.
        val originalType = schema.type
        schema.type = nonNullTypes.single()

        val pattern = try {
            parseSchemaObject(schema, visited)
        } finally {
            // Because this runs in finally, the type list is restored even when parsing the single
            // type throws.
            schema.type = originalType
        }
        // Example: ["string", "null"] becomes AnyPattern of StringPattern and NullPattern.
        return AnyPattern(listOf(pattern, NullPattern), extensions = emptyMap())
    }

    /**
     * Types are matched as exact strings, and "integer" and "number" give the same NumberPattern.
     * A const value is read only when the type is none of the listed strings and not null, so a
     * schema with type "string" and a const matches any string. A missing type gives
     * AnythingPattern.
     */
    private fun parseByType(schema: AsyncAPISchema, visited: Set<AsyncAPISchema>) =
        when(schema.type) {
            "string" -> {
                // Enum entries are turned into strings with a string template, so a numeric entry
                // 1 is matched as the string "1".
                when (schema.enumValue) {
                    null -> StringPattern()
                    else -> EnumPattern(schema.enumValue!!.map { StringValue("$it") })
                }
            }
            "number" -> NumberPattern()
            "integer" -> NumberPattern()
            "boolean" -> BooleanPattern()
            "object" -> parseObject(schema, visited)
            "array" -> parseArray(schema, visited)
            "null" -> NullPattern
            null -> AnythingPattern
            else ->
                parseConstValue(schema.constValue)
                    ?: parseNullableUnion(schema = schema, visited = visited)
                    ?: throw ContractException("No type was specified")
        }

    /**
     * Only String, Number and Boolean consts become exact values. A null, object or array const
     * returns null, so the caller tries the nullable-union path next.
     */
    private fun parseConstValue(constValue: Any?): Pattern? =
        when (constValue) {
            is String -> ExactValuePattern(StringValue(constValue))
            is Number -> ExactValuePattern(NumberValue(constValue))
            is Boolean -> ExactValuePattern(BooleanValue(constValue))
            else -> null
        }

    /**
     * Every option shares the caller's visited set and is parsed fully, so an option with a ref
     * becomes a DeferredPattern.
     */
    private fun parseOneOf(options: List<AsyncAPISchema>?, visited: Set<AsyncAPISchema>): Pattern? =
        if (options == null) null
        else AnyPattern(options.map { parseSchemaObject(it, visited) }, extensions = emptyMap())

    /**
     * The ref is resolved to the message payload and parsed in place, so the result does not
     * depend on the keys that parseSchemas produces.
     */
    private fun parseMessageRef(ref: String?, visited: Set<AsyncAPISchema>): Pattern? {
        if (ref == null) return null
        if (!ref.startsWith("#/components/messages/")) return null
        val schema = resolveRef(ref)
        return parseSchemaObject(schema, visited)
    }

    /**
     * Example: "#/components/schemas/Pet" gives DeferredPattern("(Pet)"). Only the last segment is
     * used, so any path prefix yields the same name.
     */
    private fun parseDeferredRef(ref: String?): Pattern? {
        if (ref == null) return null
        return DeferredPattern("(${ref.lastRefSegment()})")
    }

    /**
     * A Reference is looked up in schemas by its last segment, and the !! throws if that name is
     * absent. A schema that itself has a ref is followed by name through parseNamedSchema until a
     * schema without a ref is reached.
     */
    private fun parseSchemaOrRef(value: Any): Pattern =
        when (value) {
            is Reference -> {
                val schemaName = value.refName()
                val schema: AsyncAPISchema = schemas[schemaName]!! as AsyncAPISchema
                val refName = schema.ref?.lastRefSegment()
                parseNamedSchema(refName, schema)
            }
            is AsyncAPISchema -> {
                val refName = value.ref?.lastRefSegment()
                parseNamedSchema(refName, value)
            }
            else -> throw ContractException("Unsupported header type")
        }

    /**
     * Once no ref name remains, the schema is parsed with a fresh empty visited set; otherwise the
     * named component is fetched and passed back to parseSchemaOrRef.
     */
    private fun parseNamedSchema(refName: String?, schema: AsyncAPISchema): Pattern =
        when (refName) {
            null -> parseSchemaObject(schema, emptySet())
            else -> parseSchemaOrRef(schemas[refName]!! as AsyncAPISchema)
        }

    /**
     * items is cast directly, so it must be an AsyncAPISchema object. A referenced item schema is
     * resolved and parsed in place: items referring to "#/components/schemas/Pet" give a
     * ListPattern over Pet's own pattern, not over a DeferredPattern.
     */
    private fun parseArray(schema: AsyncAPISchema, visited: Set<AsyncAPISchema>): Pattern {
        val items = schema.items as AsyncAPISchema
        val ref = items.ref
        return if (ref != null) {
            val resolvedItems = resolveRef(ref)
            ListPattern(parseSchemaObject(resolvedItems, visited))
        } else {
            ListPattern(parseSchemaObject(items, visited))
        }
    }

    /**
     * Properties not named in required get "?" keys, and a missing required list makes every
     * property optional.
     */
    private fun parseObject(schema: AsyncAPISchema, visited: Set<AsyncAPISchema>): JSONObjectPattern {
        val required = schema.required ?: emptyList()
        return JSONObjectPattern(parseProperties(schema, required, visited))
    }

    /**
     * The kind of target is picked by substring, messages before schemas, and the entry by its
     * last segment. A payload or schema entry that is itself a Reference is resolved again, so a
     * chain of references ends at the first AsyncAPISchema. Any other path throws.
     */
    private fun resolveRef(ref: String): AsyncAPISchema {
        val refName = ref.lastRefSegment()
        if (ref.contains("components/messages")) {
            return if (protocolVersion == AsyncApiVersion.V2) {
                // The name must exist in messages; the cast to the version's Message class assumes
                // a non-null entry.
                val message = messages[refName] as Message
                when (val payload = message.payload) {
                    is AsyncAPISchema -> payload
                    else -> resolveRef((payload as Reference).getRef())
                }
            } else {
                val message = messages[refName] as com.asyncapi.v3._0_0.model.channel.message.Message
                when (val payload = message.payload) {
                    is AsyncAPISchema -> payload
                    else -> resolveRef((payload as Reference).getRef())
                }
            }
        } else if (ref.contains("components/schemas")) {
            // The name must exist in schemas, because the value is cast to AsyncAPISchema unless
            // it is a Reference.
            val schemaObj = schemas[refName]
            if (schemaObj is Reference) {
                return resolveRef(schemaObj.getRef())
            }
            return schemaObj as AsyncAPISchema
        }

        throw ContractException("Referenced entity: $ref not found in either components/messages and component/schemas")
    }

    /**
     * Example: required ["id"] with properties id and name gives the keys "id" and "name?". Each
     * failure is wrapped with its property key, so a nested error names every key on the way down.
     */
    private fun parseProperties(
        schema: AsyncAPISchema,
        required: List<String>,
        visited: Set<AsyncAPISchema>
    ): Map<String, Pattern> = (schema.properties ?: emptyMap()).map { (key, value) ->
        val propertyName = if (required.contains(key)) key else "${key}?"
        val pattern = try {
            when (value) {
                is AsyncAPISchema -> parseSchemaObject(value, visited)
                else -> parseReference(value as Reference, visited)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            throw ContractException("Error parsing key \"$key\"", exceptionCause = e)
        }
        propertyName to pattern
    }.toMap()


    /**
     * A ref string with no slash is returned whole.
     */
    private fun Reference.refName(): String = this.getRef().split("/").last()
    private fun String.lastRefSegment(): String = this.split("/").last()

    /**
     * Converts Avro schemas recursively; array, map, union and record types call toPattern on
     * their element, value, branch or field schemas.
     */
    companion object AvroSchemaConverter {
        private const val localRefPrefix = "#/"
        // Evaluates to "#/components/correlationIds/", the prefix that resolveCorrelationId checks
        // with a string literal.
        private const val correlationIdRefPrefix = "${localRefPrefix}components/correlationIds/"

        fun toPattern(schema: org.apache.avro.Schema): Pattern {
            // INT and LONG map to a non-double NumberPattern, and FLOAT and DOUBLE map to a
            // double-format one. Types not listed, such as BYTES and FIXED, throw.
            return when (schema.type) {
                org.apache.avro.Schema.Type.INT, org.apache.avro.Schema.Type.LONG -> {
                    NumberPattern(isDoubleFormat = false)
                }
                org.apache.avro.Schema.Type.DOUBLE, org.apache.avro.Schema.Type.FLOAT -> {
                    NumberPattern(isDoubleFormat = true)
                }
                org.apache.avro.Schema.Type.STRING -> StringPattern()
                org.apache.avro.Schema.Type.BOOLEAN -> BooleanPattern()
                org.apache.avro.Schema.Type.NULL -> NullPattern
                org.apache.avro.Schema.Type.ARRAY -> ListPattern(toPattern(schema.elementType))
                org.apache.avro.Schema.Type.ENUM -> EnumPattern(schema.enumSymbols.map { parsedValue(it) })
                // Each branch becomes an option, so a ["null", "string"] union becomes AnyPattern
                // of NullPattern and StringPattern.
                org.apache.avro.Schema.Type.UNION -> AnyPattern(schema.types.map { toPattern(it) }, extensions = emptyMap())
                // Only additionalProperties is set, constrained to the pattern of the map's value
                // type.
                org.apache.avro.Schema.Type.MAP ->
                    JSONObjectPattern(
                        additionalProperties =
                            AdditionalProperties.PatternConstrained(toPattern(schema.valueType))
                    )
                org.apache.avro.Schema.Type.RECORD ->
                    JSONObjectPattern(
                        schema.fields
                            .map {
                                // Example: a field "email" of type ["null", "string"] gets the key
                                // "email?". Its pattern still includes NullPattern from the union,
                                // so the field may be absent or null.
                                val optionality = when(isNullable(it.schema())) {
                                    true -> ({ key: String -> "$key?" })
                                    false -> ({ key: String -> key })
                                }

                                Pair(optionality(it.name()), toPattern(it.schema()))
                            }.toMap()
                    )
                else -> throw ContractException("Unsupported Avro schema type: '${schema.type.name}'")
            }
        }

        // A union counts as nullable when one of its branches is named "null". Any type that is
        // not a union counts only if it is NULL itself.
        private fun isNullable(schema: org.apache.avro.Schema): Boolean {
            if (schema.type == org.apache.avro.Schema.Type.UNION) {
                val unionNames = schema.types.map { it.name }
                return unionNames.contains("null")
            }

            return schema.type == org.apache.avro.Schema.Type.NULL
        }
    }
}
