/*
 * Turns an AsyncAPI 2.x document into the message patterns and operation exchanges that the rest
 * of the async engine runs. The companion reads the spec file, applies any overlay to the raw
 * text, parses the YAML into the AsyncAPI model and constructs the specification. Construction
 * feeds the component schemas, messages and correlation ids into a pattern builder, then builds
 * feature metadata from that builder's patterns. Each channel's publish and subscribe become
 * operations bound to message patterns, expanded to one exchange per inline example, paired by
 * channel and example name, and joined with exchanges built from externalised examples.
 */
package io.ralraro.async.internal.bindings

import com.asyncapi.v2._6_0.model.AsyncAPI
import com.asyncapi.v2._6_0.model.channel.message.Message
import com.asyncapi.v2._6_0.model.server.Server
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.asyncapi.ChannelDefinition
import io.ralraro.async.internal.asyncapi.ServerDefinition
import io.ralraro.async.internal.bindings.AsyncApiPatternBuilder
import io.ralraro.async.internal.bindings.AsyncApiVersion
import io.ralraro.async.internal.bindings.AsyncFeatureMetadata
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.channel.ChannelInfo
import io.ralraro.async.internal.client.config.SchemaRegistryProps
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.feature.SpecFeature
import io.ralraro.async.internal.messages.CorrelationIdPattern
import io.ralraro.async.internal.messages.MessageExample
import io.ralraro.async.internal.messages.MessagePattern
import io.ralraro.async.internal.pathing.loadOverlayText
import io.ralraro.async.withTag
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import java.io.File

/**
 * Instances are normally built through the companion's load, which supplies the parsed model and
 * keeps the file and execution info together.
 */
class AsyncApiSpecification(
    override val specFile: File,
    private val api: AsyncAPI,
    override val executionMode: ExecutionMode,
    override val specExecutionInfo: SpecExecutionInfo,
    private val config: RalraroConfig,
    override val version: AsyncApiVersion = AsyncApiVersion.V2,
) : AsyncSpec {

    /**
     * These overrides forward straight to the AsyncSpec defaults, so their behaviour is defined
     * there.
     */
    override val specFileName: String
        get() = super<AsyncSpec>.specFileName


    override fun createResolver(definition: Map<String, Pattern>): Resolver =
        super.createResolver(definition)

    override fun buildMessagePatterns(relativeFilePath: Any, errorReporter: List<MessagePattern>): List<MessagePattern> =
        super.buildMessagePatterns(relativeFilePath, errorReporter)

    override fun createTestSuite(
        config: RalraroConfig,
        externalConfig: AsyncExternalConfig,
        routeDirection: ExecutionMode,
        suiteDefinition: Boolean,
    ): SpecFeature =
        super.createTestSuite(config, externalConfig, routeDirection, suiteDefinition)

    override fun getExamples(): List<ExternalisedExample> =
        super.getExamples()

    /**
     * Assigned only in init, and before featureMetadata, because building the metadata reads this
     * builder.
     */
    override val schemaResolver: AsyncApiPatternBuilder

    override val featureMetadata: AsyncFeatureMetadata

    /**
     * Order matters: schemaResolver must be set first, since createFeatureMetadata calls
     * buildPatterns on it and messagePatterns calls patternFor on it.
     */
    init {
        val components = api.components
        // A spec without a components section yields empty maps here, so the builder still gets
        // valid inputs.
        val schemas = components?.schemas.orEmpty()
        val messages = components?.messages.orEmpty()
        val correlationIds = components?.correlationIds.orEmpty()
        schemaResolver = AsyncApiPatternBuilder(
            schemas,
            messages,
            correlationIds,
            executionMode,
            version,
            specFile,
            SchemaRegistryProps.from(config, this, executionMode)
        )
        featureMetadata = createFeatureMetadata()
    }

    companion object AsyncV2SpecFactory {
        /**
         * Returns the companion object itself, so callers can hold the factory as a value.
         */
        val factory: AsyncV2SpecFactory get() = this

        /**
         * Same as load with the same arguments; config defaults to ralraroConfig() in both.
         */
        fun create(info: SpecExecutionInfo, executionMode: ExecutionMode, config: RalraroConfig = ralraroConfig()): AsyncSpec =
            load(info, executionMode, config)

        fun load(
            info: SpecExecutionInfo,
            executionMode: ExecutionMode,
            config: RalraroConfig = ralraroConfig(),
        ): AsyncSpec {
            // The overlay is merged into the raw text before parsing, so overlay edits reach the
            // parser as if written in the file.
            val overlayText = loadOverlayText(info.file, executionMode)
            val api =
                try {
                    val openApiContent = OpenApiSpecification.applyOverlay(info.file.readText(), overlayText)
                    ObjectMapper(YAMLFactory()).readValue(openApiContent, AsyncAPI::class.java)
                } catch (e: Exception) {
                    // Any failure in reading, overlaying or parsing is rethrown as a
                    // ContractException whose message is tagged with the execution mode.
                    throw ContractException(withTag("Failed while parsing the spec: ${e.message}", executionMode))
                }

            return AsyncApiSpecification(
                info.file,
                api,
                executionMode,
                info,
                config,
            )
        }
    }

    private fun createFeatureMetadata(): AsyncFeatureMetadata {
        // One resolver over all component patterns serves both loading operations and the returned
        // metadata.
        val baseResolver = createResolver(schemaResolver.buildPatterns())
        val exchanges = loadOperations(baseResolver)
        return AsyncFeatureMetadata(
            specFile = specFile,
            resolver = baseResolver,
            spec = this,
            operationExchanges = exchanges,
        )
    }

    override fun loadOperations(resolver: Resolver): List<OperationExchange> {
        // External examples are derived from the grouped inline exchanges, and the result lists
        // the inline exchanges first, then the external ones.
        val grouped = groupedOperations()
        val externallySpecifiedExchanges =
            ExternalisedExample.externalExamplesBasedOperationExchanges(
                resolver,
                specFile,
                executionMode,
                grouped,
            )
        return grouped + externallySpecifiedExchanges
    }

    override fun parseChannels(content: String): List<ServerDefinition> = channels

    /**
     * Entries that are not Server instances are dropped, so the cast below cannot fail; each kept
     * server maps its url to host.
     */
    override fun getChannels(): List<ServerDefinition> =
        api.servers.orEmpty()
            .filterValues { it is Server }
            .entries
            .map { (name, server) ->
                server as Server
                ServerDefinition(name = name, host = server.url, protocol = server.protocol)
            }

    /**
     * One exchange per channel operation, with no example expansion or grouping.
     */
    fun baseOperations(): List<OperationExchange> = buildOperations(messagePatterns())

    /**
     * Message patterns are rebuilt on each call rather than cached.
     */
    fun groupedOperations(): List<OperationExchange> = groupExchanges(buildOperations(messagePatterns()))

    // A channel's publish operation is received, its subscribe operation is sent
    private fun channelInfos(): List<ChannelInfo> =
        api.channels.flatMap { (name, channel) ->
            listOfNotNull(
                ChannelInfo.Factory.create(name, Action.RECEIVE, channel.publish),
                ChannelInfo.Factory.create(name, Action.SEND, channel.subscribe),
            )
        }

    private fun messagePatterns(): List<MessagePattern> {
        // Without components there are no message patterns, so every operation is then matched
        // against an empty list.
        val components = api.components ?: return emptyList()
        return components.messages.orEmpty()
            .filterValues { it is Message }
            .entries
            .map { (name, message) ->
                message as Message
                // A message without headers gets an empty JSON object pattern; one without a
                // payload gets NullPattern.
                val headerReference =
                    schemaResolver.patternFor(message.headers)
                        ?: JSONObjectPattern()

                val payload =
                    schemaResolver.patternFor(message.payload)
                        ?: NullPattern
                // A correlation pattern exists only when the message declares a correlation id and
                // describeMessage returns a value for it.
                val correlationIdReference =
                    message.correlationId
                        ?.let(schemaResolver::describeMessage)
                        ?.let { correlationId ->
                            CorrelationIdPattern(correlationId, headerReference, payload)
                        }
                val examples = MessageExample.fromLegacyMessage(message)

                // The pattern is named by its key under components.messages.
                MessagePattern(
                    name = name,
                    headersPattern = headerReference,
                    payloadPattern = payload,
                    examples = examples,
                    correlationIdPattern = correlationIdReference,
                )
            }
    }

    /**
     * The channel name serves as operation name, channel name and address; the channel's message
     * map and server set are left empty. The first pattern from buildMessagePatterns is taken, and
     * first() throws when that list is empty.
     */
    private fun buildOperations(messages: List<MessagePattern>): List<OperationExchange> =
        channelInfos().map { channelInfo ->
            OperationExchange(
                operation = Operation(
                    name = channelInfo.name,
                    action = channelInfo.action,
                    channel = ChannelDefinition(
                        name = channelInfo.name,
                        messages = emptyMap(),
                        servers = emptySet(),
                        address = channelInfo.name,
                    ),
                    messagePattern = buildMessagePatterns(channelInfo.message, messages).first(),
                    operationId = channelInfo.operationId,
                ),
                executionMode = executionMode,
                specFile = specFile,
            )
        }

    // Pairs the receive and send operations that share a channel and an inline example into one exchange
    private fun groupExchanges(exchanges: List<OperationExchange>): List<OperationExchange> {
        // Exchanges without an example all share the empty example name. Example: channel orders
        // with a publish and a subscribe that both carry example e1 gives two expanded exchanges
        // with one key, and so one group.
        return expandExamples(exchanges).groupBy { exchange ->
            InlineExampleGroupKey(
                channelName = exchange.operation.channel.name,
                channelAddress = exchange.operation.channel.address,
                exampleName = exchange.operation.messageExample?.name.orEmpty(),
            )
        }.values.mapNotNull { group ->
            val sendOperation = group.firstOrNull { exchange ->
                exchange.operation.action == Action.RECEIVE
            }?.operation
            // This takes the first SEND-action exchange of the group, while sendOperation above
            // takes the first RECEIVE-action one; go by the actions, not the names.
            val receiveOperation = group.firstOrNull { exchange ->
                exchange.operation.action == Action.SEND
            }?.operation

            // For the orders/e1 group, the RECEIVE operation becomes the main operation and the
            // SEND one its reply. A group holding only a subscribe yields a lone SEND exchange. A
            // group with neither action is dropped.
            when {
                sendOperation != null -> OperationExchange(
                    operation = sendOperation,
                    replyOperation = receiveOperation,
                    executionMode = executionMode,
                    specFile = specFile,
                )
                receiveOperation != null -> OperationExchange(
                    operation = receiveOperation,
                    executionMode = executionMode,
                    specFile = specFile,
                )
                else -> null
            }
        }
    }

    // One exchange per inline message example
    private fun expandExamples(exchanges: List<OperationExchange>): List<OperationExchange> {
        // An operation with no inline examples maps to an empty list and so produces no exchange
        // at all.
        return exchanges.flatMap { exchange ->
            exchange.operation.messageExamples.map { example ->
                OperationExchange(
                    operation = exchange.operation.copy(messageExample = example),
                    executionMode = executionMode,
                    specFile = specFile,
                )
            }
        }
    }

    /**
     * Data-class equality over these three fields is what makes groupBy put matching exchanges
     * together.
     */
    private data class InlineExampleGroupKey(
        val channelName: String,
        val channelAddress: String,
        val exampleName: String,
    )

}
