/*
 * Wraps a pattern built from an Avro schema so that its values are exchanged as Avro-encoded bytes
 * instead of JSON. The companion's create loads the schema from a file path or from a schema
 * registry, builds the delegate pattern from it, and records the schema id, which the codec
 * receives for encoding. generate, parse and matches convert between the delegate's JSON values
 * and BinaryValue through the codec under the given execution mode. The remaining Pattern members,
 * apart from the public decode and payload helpers, forward to the delegate unchanged.
 */
package io.ralraro.async.internal.avro

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.schemas.asyncapi.multiformat.AvroFormatSchema
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.internal.serialization.MessageCodec
import io.ralraro.async.internal.bindings.AsyncApiPatternBuilder
import io.ralraro.async.internal.client.config.SchemaRegistryProps
import io.ralraro.async.internal.messages.MessageBody
import io.ralraro.async.internal.messages.ValueParser
import io.ralraro.async.internal.schemaregistry.SchemaRegistryLoader
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.fold.PatternVisitor
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.Value
import org.apache.avro.Schema
import org.apache.avro.SchemaParser
import org.apache.avro.generic.GenericRecord
import java.io.File

/**
 * The constructor is private, so instances come from create or parseToType. Because codec is a
 * default argument, each new instance builds its own codec from schema, schemaId and
 * registryProps.kind. schemaId stays 0 for schemas loaded from a file.
 */
class AvroPattern private constructor(
    val delegate: Pattern,
    private val schema: Schema,
    private val schemaId: Int = 0,
    private val executionMode: ExecutionMode,
    private val registryProps: SchemaRegistryProps,
    val codec: MessageCodec = MessageCodec.create(schema, schemaId, registryProps.kind)
) : Pattern {
    /**
     * The delegate produces a JSON-shaped value, which is rendered to its string literal and then
     * encoded to Avro bytes under the execution mode.
     */
    override fun generate(resolver: Resolver): Value {
        val json = delegate.generate(resolver).toStringLiteral()
        return BinaryValue(codec.serialize(json, executionMode))
    }

    /**
     * In mock mode the sample goes to the delegate unchanged, so non-binary data can match there.
     * Otherwise only a BinaryValue is accepted: its bytes are decoded to a JSON string and parsed
     * before the delegate checks it.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result = when {
        resolver.mockMode -> delegate.matches(sampleData, resolver)
        sampleData !is BinaryValue -> Result.Failure("The data to be matched is not in binary format: $sampleData")
        else -> {
            val json = codec.deserialize(sampleData.byteArray, executionMode)
            delegate.matches(parsedJSON(json), resolver)
        }
    }

    /**
     * The parsed value is checked against the delegate before encoding, so input that does not fit
     * the schema raises a ContractException instead of producing bytes.
     */
    override fun parse(value: String, resolver: Resolver): Value {
        val json = delegate.parse(value, resolver).toStringLiteral()
        val validated = delegate.matches(parsedValue(json), resolver)
        if (!validated.isSuccess()) {
            throw ContractException("Provided value is not in valid format: ${validated.reportString()}")
        }
        return BinaryValue(codec.serialize(json, executionMode))
    }

    /**
     * The narrowed delegate is wrapped again with the same schema, id, mode and registry settings,
     * so values of the new pattern are still encoded as Avro.
     */
    override fun parseToType(valueString: String, resolver: Resolver): Pattern =
        AvroPattern(delegate.parseToType(valueString, resolver), schema, schemaId, executionMode, registryProps)

    // **************
    // Public APIs
    // **************

    /** Deserialize the given bytes to JSON string. */
    fun decodeToString(bytes: ByteArray): String = codec.deserialize(bytes, executionMode)

    /** Decodes the given Avro bytes into a generic record. */
    fun decodeRecord(bytes: ByteArray): GenericRecord = codec.deserializeRecord(bytes, executionMode)

    /** Decodes the given binary value into a delegate-parsed value. */
    fun parseBinary(value: Value, resolver: Resolver): Value =
        if (value is BinaryValue) delegate.parse(decodeToString(value.byteArray), resolver) else value

    /** Converts the given binary value into a JSON value. */
    fun toJsonValue(value: Value): Value =
        if (value is BinaryValue) ValueParser.parse(decodeToString(value.byteArray)) else value

    /** Converts a value into a message body; binary values are wrapped as they are. */
    fun toPayload(value: Value): MessageBody = if (value is BinaryValue) {
        // Bytes that are already binary are passed on without being decoded or re-encoded. Any
        // other value is rendered to a string and handed to the codec to build the body.
        MessageBody.BinaryBody(value.byteArray)
    } else {
        codec.toResult(value.toStringLiteral(), executionMode)
    }

    // *********************************
    // Interface Delegation
    // *********************************

    override fun <A, B> accept(visitor: PatternVisitor<A, B>, context: A): B = delegate.accept(visitor, context)

    /**
     * List matching goes straight to the delegate with no decoding, unlike the single-value
     * matches above.
     */
    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> = delegate.matches(sampleData, resolver)

    override fun generateWithAll(resolver: Resolver): Value = delegate.generateWithAll(resolver)

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = delegate.newBasedOn(row, resolver)

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = delegate.newBasedOn(resolver)

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        delegate.negativeBasedOn(row, resolver, config)

    override fun patternSet(resolver: Resolver): List<Pattern> = delegate.patternSet(resolver)

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result = delegate.encompasses(otherPattern, thisResolver, otherResolver, typeStack)

    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> = delegate.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result = delegate.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = delegate.listOf(valueList, resolver)

    /**
     * The result comes from the delegate alone, so the nullable pattern is no longer wrapped in
     * AvroPattern.
     */
    override fun toNullable(defaultValue: String?): Pattern = delegate.toNullable(defaultValue)

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?
    ): ReturnValue<Value> = delegate.resolveSubstitutions(substitution, value, resolver, key)

    override fun getTemplateTypes(
        key: String,
        value: Value,
        resolver: Resolver
    ): ReturnValue<Map<String, Pattern>> = delegate.getTemplateTypes(key, value, resolver)

    override fun fillInTheBlanks(
        value: Value,
        resolver: Resolver,
        removeExtraKeys: Boolean
    ): ReturnValue<Value> = delegate.fillInTheBlanks(value, resolver, removeExtraKeys)

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?
    ): Pattern = delegate.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = delegate.eliminateOptionalKey(value, resolver)

    override fun fixValue(value: Value, resolver: Resolver): Value = delegate.fixValue(value, resolver)

    override fun patternFrom(
        value: Value,
        resolver: Resolver,
        parseValueToType: (Value) -> Pattern
    ): Pattern = delegate.patternFrom(value, resolver, parseValueToType)

    override val typeAlias: String?
        get() = delegate.typeAlias

    override val typeName: String
        get() = delegate.typeName

    /**
     * The inner pattern reported here is the delegate, not this wrapper.
     */
    override val pattern: Pattern
        get() = delegate

    companion object {
        fun create(avroSchema: AvroFormatSchema, file: File, executionMode: ExecutionMode, registryProps: SchemaRegistryProps): AvroPattern {
            // Only Reference schemas are accepted. A ref containing the registry URL placeholder
            // is fetched from the registry, and every other ref is treated as a file path.
            val (schemaId, schemaRef) = when (val ref = avroSchema.schema) {
                is Reference -> when {
                    ref.ref.contains("<SCHEMA_REGISTRY_URL>") -> loadRegistrySchema(ref.ref, registryProps)
                    else -> loadFileSchema(ref.ref, file)
                }
                else -> throw Exception(
                    "This Avro schema format is not supported. Please provide the schema either as a file reference or via a Schema Registry URL reference."
                )
            }
            // The schema's object properties are passed to the factory together with the schema
            // when the delegate is built.
            val ambiguousProps = schemaRef.objectProps
            return AvroPattern(
                AsyncApiPatternBuilder.avroFactory.toPattern(schemaRef, ambiguousProps),
                schemaRef,
                schemaId,
                executionMode,
                registryProps
            )
        }

        private fun loadFileSchema(ref: String, source: File): SchemaWithId = try {
            // An absolute ref is used as it is. A relative ref is resolved against the directory
            // of the source file. For example, "avro/order.avsc" referenced from /specs/api.yaml
            // becomes /specs/avro/order.avsc.
            val schemaFile = when {
                File(ref).isAbsolute -> File(ref)
                else -> {
                    val parent = source.absoluteFile.parentFile
                        ?: error("Invalid path: ${source.path}")
                    parent.resolve(ref)
                }
            }
            // Only the main schema from the parsed file is kept, and it is paired with id 0.
            val schema = SchemaParser().parse(schemaFile).mainSchema()
            SchemaWithId(0, schema)
        } catch (err: Throwable) {
            // Every failure is logged and then rethrown as a ContractException that carries the
            // original message. This includes an unreadable file and a source file with no parent
            // directory.
            val message = "Some error occurred while retrieving schema from '$ref': ${err.message.orEmpty()}"
            consoleLogWithTag(message)
            throw ContractException(message)
        }

        private fun loadRegistrySchema(ref: String, props: SchemaRegistryProps): SchemaWithId = try {
            val jsonString = SchemaRegistryLoader.fetchSchema(ref, props)
            val schema = SchemaParser().parse(jsonString).mainSchema()
            // The id is the one the registry gave the schema, so encoded messages name it.
            SchemaWithId(registrySchemaId(ref, props), schema)
        } catch (err: Throwable) {
            // A ContractException raised while fetching passes through unchanged. Any other error
            // is wrapped with its message and kept as the cause.
            when (err) {
                is ContractException -> throw err
                else -> throw ContractException(
                    "Some error occurred while parsing schema from '$ref': ${err.message.orEmpty()}",
                    exceptionCause = err
                )
            }
        }

        /**
         * A ref by id, such as "<SCHEMA_REGISTRY_URL>/schemas/ids/7/schema", names the id itself. A
         * ref to a subject version, such as ".../subjects/orders-value/versions/1/schema", takes
         * the id from that version's metadata, read from the same path without "/schema".
         */
        private fun registrySchemaId(ref: String, props: SchemaRegistryProps): Int =
            Regex("/schemas/ids/(\\d+)").find(ref)?.groupValues?.get(1)?.toInt()
                ?: ObjectMapper().readTree(SchemaRegistryLoader.fetchSchema(ref.removeSuffix("/schema"), props)).get("id").asInt()

        /**
         * Carries the loaded schema with its id so that create can unpack both at once.
         */
        data class SchemaWithId(val schemaId: Int, val schema: Schema)
    }
}
