/*
 * Lets Avro binary payloads be matched and generated against a JSON-shaped inner pattern. On
 * input, a BinaryValue is decoded to JSON text by the codec and matched by the inner pattern.
 * Generation and parsing go the other way: the inner pattern produces JSON text, which the codec
 * encodes to bytes. Most other Pattern operations pass straight through to the inner pattern. The
 * companion loads the schema from a file or a schema registry, turns it into the inner pattern
 * with AvroPatternMapper and keeps the registry id for the codec.
 */
package io.ralraro.async.core.avro.schema

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.schemas.asyncapi.multiformat.AvroFormatSchema
import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.avro.mapping.AvroPatternMapper
import io.ralraro.async.core.avro.schema.codec.AvroCodec
import io.ralraro.async.core.avro.AvroValue
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.constants.read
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
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.Value
import kotlinx.coroutines.runBlocking
import org.apache.avro.Schema
import org.apache.avro.SchemaParser
import java.io.File
import java.util.Base64

/**
 * By default the codec is built from the same schema and schemaId, which defaults to 0. A caller
 * passing its own codec therefore controls encoding apart from the schema field.
 */
class AvroSchemaPattern(
    override val pattern: Pattern,
    private val schema: Schema,
    private val schemaId: Int = 0,
    private val executionMode: ExecutionMode,
    private val codec: AvroCodec = AvroCodec.create(schema, schemaId)
) : Pattern {
    override fun matches(
        sampleData: Value?,
        resolver: Resolver
    ): Result {
        // Any non-binary value, null included, gives a Failure result rather than an exception.
        if(sampleData !is BinaryValue) return Result.Failure("The data to be matched is not in binary format: $sampleData")
        // Avro payloads are decoded to JSON before matching against the inner pattern
        val json = codec.toJson(sampleData.byteArray, executionMode)
        return pattern.matches(parsedJSON(json), resolver)
    }

    /**
     * List matching is delegated without any Avro decoding, so the elements reach the inner
     * pattern exactly as given.
     */
    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        return pattern.matches(sampleData, resolver)
    }

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return pattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)
    }

    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> {
        return pattern.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)
    }

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return pattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    override fun fixValue(
        value: Value,
        resolver: Resolver
    ): Value {
        return pattern.fixValue(value, resolver)
    }

    /**
     * The inner pattern's generated value is rendered as its string literal, and the codec encodes
     * that text into the Avro bytes returned as a BinaryValue.
     */
    override fun generate(resolver: Resolver): Value {
        val resolvedPatternText = pattern.generate(resolver).toStringLiteral()
        val byteValue = BinaryValue(codec.toBytes(resolvedPatternText, executionMode))
        return byteValue
    }

    /**
     * Unlike generate, this returns the inner pattern's value as is, without Avro encoding.
     */
    override fun generateWithAll(resolver: Resolver): Value {
        return pattern.generateWithAll(resolver)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return pattern.listOf(valueList, resolver)
    }

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> {
        return pattern.newBasedOn(row, resolver)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return pattern.newBasedOn(resolver)
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        return pattern.negativeBasedOn(row, resolver, config)
    }

    /**
     * The inner pattern parses the text, and the result is re-read as a value and checked against
     * that same pattern. Only a successful match is encoded to bytes; otherwise a
     * ContractException carries the match report.
     */
    override fun parse(value: String, resolver: Resolver): Value {
        val json = pattern.parse(value, resolver).toStringLiteral()
        val result = pattern.matches(parsedValue(json), resolver)
        if (!result.isSuccess()) throw ContractException("Provided value is not in valid format: ${result.reportString()}")
        return BinaryValue(codec.toBytes(json, executionMode))
    }

    override fun patternSet(resolver: Resolver): List<Pattern> {
        return pattern.patternSet(resolver)
    }

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?
    ): ReturnValue<Value> {
        return pattern.resolveSubstitutions(substitution, value, resolver, key)
    }

    /**
     * The nullable pattern comes from the inner pattern, so the result is not wrapped in an
     * AvroSchemaPattern.
     */
    override fun toNullable(defaultValue: String?): Pattern {
        return pattern.toNullable(defaultValue)
    }

    override fun fillInTheBlanks(
        value: Value,
        resolver: Resolver,
        removeExtraKeys: Boolean
    ): ReturnValue<Value> {
        return pattern.fillInTheBlanks(value, resolver, removeExtraKeys)
    }

    override fun eliminateOptionalKey(
        value: Value,
        resolver: Resolver
    ): Value {
        return pattern.eliminateOptionalKey(value, resolver)
    }

    override fun getTemplateTypes(
        key: String,
        value: Value,
        resolver: Resolver
    ): ReturnValue<Map<String, Pattern>> {
        return pattern.getTemplateTypes(key, value, resolver)
    }

    /**
     * The parsed type is wrapped again with the same schema, schemaId and execution mode, and the
     * default parameter builds a new codec for it.
     */
    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return AvroSchemaPattern(pattern.parseToType(valueString, resolver), schema, schemaId, executionMode)
    }

    /**
     * Both typeName and typeAlias are read from the inner pattern.
     */
    override val typeName: String get() = pattern.typeName

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?
    ): Pattern {
        return pattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override val typeAlias: String? get() = pattern.typeAlias

    /**
     * Decodes Avro bytes to JSON text with the same codec and mode used by matches.
     */
    fun bytesToString(bytes: ByteArray): String = codec.toJson(bytes, executionMode)

    /**
     * Decodes the bytes to a record through the codec and wraps it in an AvroValue.
     */
    fun bytesToRecord(bytes: ByteArray): AvroValue {
        val genericRecord = codec.toRecord(bytes, executionMode)
        return AvroValue(genericRecord)
    }

    fun getCodec() = this.codec

    /**
     * Builds AvroSchemaPattern instances from AsyncAPI Avro schema definitions.
     */
    companion object SchemaLoader {
        private const val SCHEMA_REGISTRY_URL_PLACEHOLDER = "<SCHEMA_REGISTRY_URL>"

        /**
         * The file argument is the spec file; its directory is the base for relative schema
         * references.
         */
        fun loadSchema(
            avroSchema: AvroFormatSchema,
            file: File,
            executionMode: ExecutionMode
        ): AvroSchemaPattern {
            val avroSchemaValue = avroSchema.schema

            // Only a Reference is accepted, and any inline schema object is rejected with a plain
            // Exception.
            if (avroSchemaValue !is Reference) {
                throw Exception("This Avro schema format is not supported. Please provide the schema either as a file reference or via a Schema Registry URL reference.")
            }

            val url = avroSchemaValue.ref
            // A ref containing the placeholder is fetched from the schema registry; any other ref
            // is read as a file. The registry loader returns the id the registry gave the schema,
            // the file loader returns schemaId 0.
            val (schemaId, schema) = when {
                url.contains(SCHEMA_REGISTRY_URL_PLACEHOLDER) -> loadSchemaFromRegistry(url)
                else -> loadSchemaFromFile(url, file)
            }
            // The inner pattern is derived from the loaded schema, so it and the codec describe
            // the same structure.
            return AvroSchemaPattern(AvroPatternMapper.convert(schema), schema, schemaId, executionMode)
        }

        private fun loadSchemaFromFile(url: String, file: File) : SchemaWithId {
            return try {
                // Relative references are resolved against the directory of the spec file
                val filePath = File(url)
                val path =
                    if (filePath.isAbsolute) filePath
                    else file.absoluteFile.parentFile?.resolve(url) ?: error("Invalid path: ${file.path}")

                // Only the main schema of the parse result is kept.
                val schema = SchemaParser().parse(path).mainSchema()
                SchemaWithId(schemaId = 0, schema = schema)
            } catch (e: Throwable) {
                // Every Throwable, parse errors included, is logged and rethrown as a
                // ContractException holding only the original message text.
                val message = "Some error occurred while retrieving schema from '$url': ${e.message ?: ""}"
                consoleLogWithTag(message)
                throw ContractException(message)
            }
        }

        private fun loadSchemaFromRegistry(url: String): SchemaWithId {
            // Every occurrence of the placeholder is replaced by the configured registry base URL.
            // This runs outside the try, so a failure here is not wrapped in a ContractException.
            val schemaRegistryUrl = url.replace(SCHEMA_REGISTRY_URL_PLACEHOLDER, read("SCHEMA_REGISTRY_URL"))

            return try {
                // Blank credentials become null, and an Authorization header is sent only when
                // both username and password are present.
                val schemaRegistryUsername = read("SCHEMA_REGISTRY_USERNAME").ifBlank{ null}
                val schemaRegistryPassword = read("SCHEMA_REGISTRY_PASSWORD").ifBlank { null }

                // The password is logged only as a mask, or as null when absent.
                debugLogWithTag("Schema registry username and password: $schemaRegistryUsername:${schemaRegistryPassword?.let { "****" }}")

                // runBlocking blocks the calling thread for the request, and use closes the client
                // once the body has been read.
                val schemaText = runBlocking {
                    HttpClient(CIO).use { client ->
                        consoleLogWithTag("Retrieving the schema from '$schemaRegistryUrl'...")
                        val response = client.get(schemaRegistryUrl) {
                            if (schemaRegistryUsername != null && schemaRegistryPassword != null) {
                                // Basic auth value is the Base64 of the UTF-8 bytes of
                                // "username:password".
                                val basicAuthCreds = Base64.getEncoder().encodeToString("$schemaRegistryUsername:$schemaRegistryPassword".toByteArray(Charsets.UTF_8))
                                debugLogWithTag("Schema registry basic auth creds: ****")
                                headers[HttpHeaders.Authorization] = "Basic $basicAuthCreds"
                            }
                        }
                        response.bodyAsText()
                    }
                }
                consoleLogWithTag("Retrieved schema successfully from '$schemaRegistryUrl'")
                // The response body is parsed directly as schema text, so a body that is not a
                // valid schema fails here and is reported through the catch.
                val schema = SchemaParser().parse(schemaText).mainSchema()
                // A ref by id, such as "<SCHEMA_REGISTRY_URL>/schemas/ids/7/schema", names the id
                // itself. A ref to a subject version takes the id from that version's metadata, read
                // with the same credentials from the same path without "/schema".
                val schemaId = Regex("/schemas/ids/(\\d+)").find(url)?.groupValues?.get(1)?.toInt() ?: runBlocking {
                    // This second request reuses the credentials but builds a new client. For
                    // "<SCHEMA_REGISTRY_URL>/subjects/orders-value/versions/3/schema", the regex
                    // finds nothing and the metadata URL ends at "/versions/3", whose JSON "id"
                    // field becomes the schemaId. A missing "id" field throws and is reported
                    // through the catch.
                    HttpClient(CIO).use { client ->
                        client.get(schemaRegistryUrl.removeSuffix("/schema")) {
                            if (schemaRegistryUsername != null && schemaRegistryPassword != null) {
                                headers[HttpHeaders.Authorization] = "Basic " + Base64.getEncoder().encodeToString("$schemaRegistryUsername:$schemaRegistryPassword".toByteArray(Charsets.UTF_8))
                            }
                        }.bodyAsText()
                    }
                }.let { ObjectMapper().readTree(it).get("id").asInt() }

                // The registry id returned here is what loadSchema passes to the constructor and
                // so to the codec.
                SchemaWithId(
                    schemaId = schemaId,
                    schema = schema
                )
            } catch (e: Throwable) {
                val message = "Some error occurred while retrieving schema from '$schemaRegistryUrl': ${e.message ?: ""}"
                consoleLogWithTag(message)
                throw ContractException(message)
            }
        }

        /**
         * A data class, so loadSchema can destructure it into schemaId and schema.
         */
        data class SchemaWithId(val schemaId: Int, val schema: Schema)
    }
}
