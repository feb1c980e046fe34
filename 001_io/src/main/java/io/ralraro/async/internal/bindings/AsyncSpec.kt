/*
 * Defines the common contract for parsed AsyncAPI specifications, plus a companion factory that
 * picks the implementation by reading the file's asyncapi version. Implementations supply
 * channels, operations, a pattern builder and feature metadata, and the default methods build
 * resolvers, message patterns and test suites on top of them. buildMessagePatterns turns inline v2
 * or v3 messages into patterns through schemaResolver, and it resolves references by name against
 * patterns already built. createTestSuite and getExamples both call loadOperations with
 * featureMetadata's resolver, so featureMetadata must be ready before either of them runs.
 */
package io.ralraro.async.internal.bindings

import com.asyncapi.schemas.asyncapi.Reference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.bindings.asyncapi.AsyncApiSpecification
import io.ralraro.async.internal.asyncapi.ServerDefinition
import io.ralraro.async.internal.channel.ExchangeSpecification
import io.ralraro.async.internal.execution.TopicExecutor
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.feature.SpecFeature
import io.ralraro.async.internal.messages.CorrelationIdPattern
import io.ralraro.async.internal.messages.MessageExample
import io.ralraro.async.internal.messages.MessagePattern
import io.ralraro.async.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import java.io.File

/**
 * Lets callers read channels as a property; each read calls getChannels again.
 */
val AsyncSpec.channels: List<ServerDefinition>
    get() = getChannels()

interface AsyncSpec {
    val executionMode: ExecutionMode
    val specFile: File
    val version: AsyncApiVersion
    val schemaResolver: AsyncApiPatternBuilder
    val specExecutionInfo: SpecExecutionInfo

    val specFileName: String
        get() = specFile.name

    fun parseChannels(raw: String): List<ServerDefinition>
    fun getChannels(): List<ServerDefinition>

    fun channels(): List<ServerDefinition> = getChannels()

    // Only the exact system property value "true" turns on the lenient key check; an unset
    // property or any other value gives a plain Resolver over the same patterns.
    fun createResolver(patterns: Map<String, Pattern>): Resolver {
        // The extended schema mode tolerates keys that the spec does not declare
        return if (System.getProperty("RALRARO_KAFKA_EXTENDED_SCHEMA") == "true")
            Resolver(newPatterns = patterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        else
            Resolver(newPatterns = patterns)
    }

    fun loadOperations(resolver: Resolver): List<OperationExchange>

    val featureMetadata: AsyncFeatureMetadata

    // Turns one message reference into patterns. An inline v2 or v3 message yields a single new
    // pattern, a Reference selects existing entries of messages by name, and any other type throws
    // ContractException.
    fun buildMessagePatterns(
        messageRef: Any,
        messages: List<MessagePattern>
    ): List<MessagePattern> {
        return when (messageRef) {
            is com.asyncapi.v2._6_0.model.channel.message.Message -> {
                // When patternFor yields null, headers fall back to an empty JSON object pattern
                // and the payload to NullPattern, so a message that declares neither still builds.
                val headers = schemaResolver.patternFor(messageRef.headers) ?: JSONObjectPattern()
                val payload = schemaResolver.patternFor(messageRef.payload) ?: NullPattern
                val messageName = messageRef.name ?: ""
                // A correlation id pattern is attached only when the message declares a
                // correlationId and describeMessage resolves it to a non-null name; that pattern
                // reuses the same headers and payload patterns.
                listOf(
                    MessagePattern(
                        name = messageName,
                        headersPattern = headers,
                        payloadPattern = payload,
                        examples = MessageExample.fromLegacyMessage(messageRef),
                        correlationIdPattern = messageRef.correlationId?.let { correlationId ->
                            schemaResolver.describeMessage(correlationId)?.let { correlationIdName ->
                                CorrelationIdPattern(correlationIdName, headers, payload)
                            }
                        }
                    )
                )
            }

            is com.asyncapi.v3._0_0.model.channel.message.Message -> {
                val headers = schemaResolver.patternFor(messageRef.headers) ?: JSONObjectPattern()
                val payload = schemaResolver.patternFor(messageRef.payload) ?: NullPattern
                val messageName = messageRef.name ?: ""
                // Only the v3 branch derives a key pattern, resolved from the message bindings and
                // passing two null arguments; the v2 branch sets no keyPattern.
                val keyPattern = MessageKeyResolver.resolveKeyPattern(messageRef.bindings, null, null, schemaResolver)
                listOf(
                    MessagePattern(
                        name = messageName,
                        headersPattern = headers,
                        payloadPattern = payload,
                        keyPattern = keyPattern,
                        examples = MessageExample.fromLegacyMessage(messageRef),
                        correlationIdPattern = messageRef.correlationId?.let { correlationId ->
                            schemaResolver.describeMessage(correlationId)?.let { correlationIdName ->
                                CorrelationIdPattern(correlationIdName, headers, payload)
                            }
                        }
                    )
                )
            }

            is Reference -> {
                // The name is the last path segment of the ref; for example,
                // "#/components/messages/OrderPlaced" gives "OrderPlaced".
                val messageName = messageRef.ref.substringAfterLast("/")
                return messages.filterByMessageName(messageName)
            }

            else -> throw ContractException(
                "Cannot find message pattern for '$messageRef'".withTag(executionMode)
            )
        }
    }

    private fun List<MessagePattern>.filterByMessageName(name: String): List<MessagePattern> {
        // Keeps every pattern with exactly that name, so duplicates all come back; if none match,
        // it throws rather than returning an empty list.
        return filter { it.name == name }.ifEmpty {
            throw ContractException("Cannot find message pattern for message with name: $name".withTag(executionMode))
        }
    }

    // Wraps each loaded operation in a TopicExecutor labelled with its describe() text and sharing
    // this spec, the config, the external config and the mode, then groups all executors into one
    // SpecFeature for the spec file.
    fun createTestSuite(
        config: RalraroConfig,
        externalConfig: AsyncExternalConfig,
        mode: ExecutionMode,
        fixturesEnabled: Boolean
    ): SpecFeature {
        // Operations are loaded afresh through loadOperations here, not read from
        // featureMetadata.operations.
        val topicExecutors = loadOperations(featureMetadata.resolver).map { operationExchange ->
            TopicExecutor(
                operationExchange.describe(),
                fixturesEnabled,
                operationExchange,
                featureMetadata.resolver,
                config,
                this,
                externalConfig = externalConfig,
                mode = mode
            )
        }
        return SpecFeature(specFile, topicExecutors, featureMetadata.resolver, mode)
    }

    // Converts each freshly loaded operation into an ExternalisedExample, using the same resolver
    // as the test suite.
    fun getExamples(): List<ExternalisedExample> {
        return this.loadOperations(featureMetadata.resolver).map { it.toExternalisedExample(featureMetadata.resolver) }
    }

    companion object SpecFactory {
        const val LATEST_VERSION = "3.0.0"

        private const val SPEC_KEY = "asyncapi"
        private const val V2_PREFIX = "2."
        const val V3_VERSION = "3.0.0"

        val FACTORY: SpecFactory get() = this

        fun create(info: SpecExecutionInfo, mode: ExecutionMode, config: RalraroConfig = ralraroConfig()): AsyncSpec =
            createSpec(info, mode, config)

        fun matches(file: File): Boolean = isLoadableSpec(file)

        /**
         * For example, asyncapi 3.0.0 goes to AsyncApiSpecification and 2.6.0 matches the "2."
         * prefix and goes to ExchangeSpecification, while 3.1.0 or 1.2.0 throw ContractException.
         * Only the exact string 3.0.0 selects v3.
         */
        fun createSpec(info: SpecExecutionInfo, mode: ExecutionMode, config: RalraroConfig = ralraroConfig()): AsyncSpec {
            return when (val version = readVersion(info.file, executionMode = mode)) {
                V3_VERSION -> AsyncApiSpecification.factory.create(info, mode, config)
                else -> {
                    if (version.startsWith(V2_PREFIX))
                        ExchangeSpecification.factory.create(info, mode, config)
                    else
                        throw ContractException("Invalid spec file: ${info.file.absolutePath}".withTag(mode))
                }
            }
        }

        /**
         * Tests loadability by actually building the spec. A file whose extension is not yaml, yml
         * or json is rejected without being read, and the check is case-sensitive, so "api.YAML"
         * returns false. Any exception during parsing or creation becomes false.
         */
        fun isLoadableSpec(
            file: File,
            mode: ExecutionMode = ExecutionMode.NONE,
            logErrors: Boolean = true
        ): Boolean {
            return try {
                val allowedExtensions = setOf("yaml", "yml", "json")
                if (file.extension !in allowedExtensions) return false
                // Creation always runs with ExecutionMode.NONE, whatever mode was passed; mode
                // only tags the log line.
                createSpec(SpecExecutionInfo(file, null, file.path), ExecutionMode.NONE)
                true
            } catch (error: Exception) {
                if (logErrors) {
                    consoleLogWithTag("Skipping ${file.path} due to error: ${error.message}", mode)
                }
                false
            }
        }

        fun isVersionOf(
            version: String,
            file: File,
            mode: ExecutionMode = ExecutionMode.NONE,
            logErrors: Boolean = true
        ): Boolean {
            // After the full load succeeds, readVersion parses the file once more to compare the
            // version text exactly.
            if (!isLoadableSpec(file, mode, logErrors)) return false
            return readVersion(file, mode) == version
        }

        /**
         * has checks only top-level keys, so a file without a root asyncapi key throws
         * ContractException.
         */
        private fun readVersion(file: File, executionMode: ExecutionMode): String {
            val yaml = ObjectMapper(YAMLFactory()).readTree(file)
            if (!yaml.has(SPEC_KEY))
                throw ContractException("Invalid spec file: ${file.absolutePath}".withTag(executionMode))
            // Returns the asyncapi value as text, for example "2.6.0", which createSpec then
            // matches exactly or by prefix.
            return yaml.findPath(SPEC_KEY).asText()
        }
    }
}
