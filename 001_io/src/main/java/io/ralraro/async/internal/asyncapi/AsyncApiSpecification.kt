package io.ralraro.async.internal.asyncapi

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v3._0_0.model.AsyncAPI
import com.asyncapi.v3._0_0.model.channel.Channel
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.asyncapi.v3._0_0.model.operation.Operation
import com.asyncapi.v3._0_0.model.operation.reply.OperationReply
import com.asyncapi.v3._0_0.model.server.Server
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.internal.bindings.AsyncApiPatternBuilder
import io.ralraro.async.internal.bindings.AsyncApiVersion
import io.ralraro.async.internal.bindings.AsyncFeatureMetadata
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.bindings.MessageKeyResolver
import io.ralraro.async.internal.client.config.SchemaRegistryProps
import io.ralraro.async.internal.execution.operation.Action
import io.ralraro.async.internal.execution.operation.Operation as ExchangeOperation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.dlq.model.DlqOperation
import io.ralraro.async.internal.dlq.model.DlqOperationDTO
import io.ralraro.async.internal.dlq.retry.RetryOperation
import io.ralraro.async.internal.dlq.retry.RetryOperationDTO
import io.ralraro.async.internal.messages.CorrelationIdPattern
import io.ralraro.async.internal.messages.MessageExample
import io.ralraro.async.internal.messages.MessagePattern
import io.ralraro.async.internal.pathing.loadOverlayText
import io.ralraro.async.internal.pathing.unescapeJsonPointer
import io.ralraro.async.withTag
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import java.io.File

/**
 * Implementation of [AsyncSpec] backed by a parsed AsyncAPI document. It transforms the
 * channels, operations and messages found inside an AsyncAPI YAML file into
 * [OperationExchange]s.
 *
 * ## Lifecycle
 * 1. [Factory.create] reads the spec file, applies an overlay,
 *    and parses the document into an [AsyncAPI] model.
 * 2. [featureMetadata] lazily builds an [AsyncFeatureMetadata] containing the
 *    [OperationExchange]s:
 *    - Parse channels, operations, and messages.
 *    - Resolve schemas via [AsyncApiPatternBuilder].
 *    - Apply example overrides and external message examples.
 *
 * @property file Source spec file.
 * @property asyncApi Parsed AsyncAPI document model from the asyncapi-java library.
 * @property executionMode Execution mode of the spec.
 * @property specExecutionInfo Execution information of the spec.
 * @property ralraroConfig Full Ralraro configuration.
 * @property specVersion The AsyncAPI version.
 */
class AsyncApiSpecification private constructor(
    private val file: File,
    val asyncApi: AsyncAPI,
    override val executionMode: ExecutionMode,
    override val specExecutionInfo: SpecExecutionInfo,
    private val ralraroConfig: RalraroConfig,
    private val specVersion: AsyncApiVersion = AsyncApiVersion.V3
) : AsyncSpec {

    /** Built-in factory for creating instances from spec files on disk. */
    companion object Factory {
        val factory: Factory get() = this

        /**
         * Factory entry point: reads the spec file, applies overlays, and produces an [AsyncSpec].
         *
         * @param info Execution information for this spec.
         * @param mode Execution mode of the spec.
         * @param config Full Ralraro configuration (defaults to [ralraroConfig]).
         * @return A new [AsyncSpec] implementation.
         */
        fun create(
            info: SpecExecutionInfo,
            mode: ExecutionMode,
            config: RalraroConfig = ralraroConfig()
        ): AsyncSpec {
            // This runs outside the try, so overlay loading failures propagate as they are, not as
            // a `ContractException`.
            val overlayContent = loadOverlayText(info.file, mode)
            val model = try {
                // The overlay is applied to the raw text before parsing. A read failure on the
                // spec file is wrapped below along with parse errors.
                val content = OpenApiSpecification.applyOverlay(info.file.readText(), overlayContent)
                ObjectMapper(YAMLFactory()).readValue(content, AsyncAPI::class.java)
            } catch (e: Exception) {
                throw ContractException(withTag("Failed while parsing the spec: ${e.message}", mode))
            }
            // No version is passed, so `specVersion` takes its default of V3.
            return AsyncApiSpecification(info.file, model, mode, info, config)
        }
    }

    /** Resolves schema, message and correlation id references from `components`. */
    private val patternResolver = AsyncApiPatternBuilder(
        asyncApi.components?.schemas ?: mapOf(),
        asyncApi.components?.messages ?: mapOf(),
        asyncApi.components?.correlationIds ?: mapOf(),
        executionMode,
        specVersion,
        file,
        SchemaRegistryProps.from(ralraroConfig, this, executionMode),
    )

    /** Lazily-computed, memoized feature metadata (operation exchanges). */
    private val lazyContract by lazy { createContract() }

    override val specFile: File
        get() = file

    override val version: AsyncApiVersion
        get() = specVersion

    /** Returns how schemas are being resolved. */
    override val schemaResolver: AsyncApiPatternBuilder
        get() = patternResolver

    /** Returns the feature metadata including all [OperationExchange] pairs. Memoized. */
    override val featureMetadata: AsyncFeatureMetadata
        get() = lazyContract

    /**
     * Builds the full contract: resolves types, builds operation exchanges with example overrides,
     * and merges external message examples.
     */
    private fun createContract(): AsyncFeatureMetadata {
        // Component patterns are built before any operation is loaded, so the resolver passed on
        // can resolve every component reference.
        val resolver = createResolver(patternResolver.buildPatterns())
        return AsyncFeatureMetadata(file, resolver, this, loadOperations(resolver))
    }

    /**
     * Internal pipeline that assembles [OperationExchange] list with example merging.
     *
     * Steps:
     * 1. Build base exchanges from the spec structure (operations × messages).
     * 2. Apply inline `examples` overrides to produce specialized exchange variants.
     * 3. Merge base and overridden exchanges by operation name, channel message ids and
     *    message pattern names — entries carrying a message example win.
     * 4. Load external examples for the merged exchanges.
     * 5. If the overridden and external exchanges are not empty, return them together with the
     *    base exchanges whose channel names they do not cover. Otherwise return the base exchanges as-is.
     */
    override fun loadOperations(resolver: Resolver): List<OperationExchange> {
        // Each call re-reads channels, messages and operations from the model. Only
        // `featureMetadata` is memoized.
        val baseExchanges = buildOperationExchanges(buildMessageDefinitions())
        val overriddenExchanges = applyExchangeOverrides(baseExchanges)
        // Base exchanges go first, so the merged list follows base order. A base entry wins its
        // key only when it already carries a message example.
        val mergedExchanges = mergeExchanges(baseExchanges, overriddenExchanges)
        // External examples are matched against the merged list, not the base list. Overridden
        // variants that the merge collapsed are still returned here, because `overriddenExchanges`
        // is added in full.
        val operationExchanges = overriddenExchanges + ExternalisedExample.externalExamplesBasedOperationExchanges(
            resolver.copy(true), file, executionMode, mergedExchanges
        )

        return if (operationExchanges.isNotEmpty()) {
            // Each entry's `channelNames()` value goes into a set, and a base exchange is kept
            // only if its value is not in that set. A channel that has at least one example-based
            // exchange therefore drops its example-less base exchange.
            val coveredNames = operationExchanges.map { it.channelNames() }.toSet()
            operationExchanges + baseExchanges.filter { it.channelNames() !in coveredNames }
        } else baseExchanges
    }

    /** Base exchanges merged with their example-specific variants. */
    fun buildExchangesWithMerge(): List<OperationExchange> {
        val baseExchanges = buildOperationExchanges(buildMessageDefinitions())
        val overriddenExchanges = applyExchangeOverrides(baseExchanges)
        return mergeExchanges(baseExchanges, overriddenExchanges)
    }

    /** Example-specific variants of the base exchanges. */
    fun buildOverriddenExchanges(): List<OperationExchange> {
        return buildOperationExchanges(buildMessageDefinitions()).let(::applyExchangeOverrides)
    }

    /**
     * Parses server definitions from the spec, filtered by topic-specific server overrides
     * when the channel declares its own `servers` list.
     *
     * @param channelName The channel address (topic) to look up overrides for.
     * @return List of server definitions — all top-level servers when no channel-specific overrides exist.
     */
    override fun parseChannels(channelName: String): List<ServerDefinition> {
        val channels = getChannels()
        // With no servers defined, this returns empty without checking that the channel exists.
        if (channels.isEmpty()) return emptyList()

        // This matches on the channel address (falling back to its key), while `findChannel`
        // matches on the key.
        return buildChannels().firstOrNull { it.address == channelName }
            ?.let { channel ->
                if (channel.servers.isEmpty())
                    // A channel that declares no servers gets every server. So does a channel
                    // whose servers are all unknown names, because `buildChannels` drops names
                    // missing from `servers`.
                    channels
                else {
                    val serverNames = channel.servers.map { it.name }
                    channels.filter { it.name in serverNames }.takeIf { it.isNotEmpty() }
                        ?: throw ContractException(
                            withTag(
                                "No server object found for server references specified under topic: '$channelName'",
                                executionMode
                            )
                        )
                }
            } ?: throw ContractException(
            withTag(
                "No channel object found for topic: '$channelName'", executionMode
            )
        )
    }

    /**
     * Merges two lists of [OperationExchange] pairs by operation name, channel message ids
     * and message pattern names.
     *
     * The merging rule: for each unique key, the first entry that has a message example wins;
     * if none has one, the first entry is kept.  This allows inline `examples` overrides
     * to take precedence over base exchanges without duplicating entries.
     */
    private fun mergeExchanges(
        newExchanges: List<OperationExchange>,
        oldExchanges: List<OperationExchange>
    ): List<OperationExchange> =
        (newExchanges + oldExchanges)
            .groupBy {
                // The key leaves out the example name. All variants of one operation, message and
                // reply collapse to a single entry, the first one that carries an example.
                Triple(
                    it.operation.name,
                    it.operation.channelMessageId to it.replyOperation?.channelMessageId,
                    it.operation.messagePatternName to it.replyOperation?.messagePatternName
                )
            }
            .mapNotNull { (_, pairs) ->
                pairs.firstOrNull { it.operation.messageExample != null } ?: pairs.firstOrNull()
            }

    /**
     * Parses every message entry from `components/messages` in the AsyncAPI document
     * into a [MessagePattern].
     */
    private fun buildMessageDefinitions(): List<MessagePattern> {
        val components = asyncApi.components ?: return emptyList()

        // Only inline `Message` entries are parsed; reference objects are skipped.
        return components.messages.orEmpty().filterValues { it is Message }.map { (messageName, messageObject) ->
            messageObject as Message
            // A message without headers gets an empty object pattern, and one without a payload
            // gets `NullPattern`.
            val resolvedHeaders = patternResolver.patternFor(messageObject.headers) ?: JSONObjectPattern()
            val resolvedPayload = patternResolver.patternFor(messageObject.payload) ?: NullPattern
            val resolvedKey = MessageKeyResolver.resolveKeyPattern(messageObject.bindings, null, null, patternResolver)
            MessagePattern(
                messageName,
                resolvedHeaders,
                resolvedPayload,
                MessageExample.fromLegacyMessage(messageObject),
                messageObject.correlationId?.let { patternResolver.describeMessage(it) }?.let { correlation ->
                    CorrelationIdPattern(correlation, resolvedHeaders, resolvedPayload)
                },
                resolvedKey,
            )
        }
    }

    /** Parses every channel from the `channels` section of the AsyncAPI document. */
    private fun buildChannels(): List<ChannelDefinition> {
        return asyncApi.channels.orEmpty().map { (channelKey, channelObject) ->
            channelObject as Channel
            // Server references are reduced to their last path segment to match keys under
            // `servers`.
            val channelServerNames = channelObject.servers.orEmpty().map { it.getReferenceName() }.toSet()
            val messageReferences = channelObject.messages.orEmpty()
            // Server names not defined under `servers` are dropped silently.
            val channelServers = getChannels().filter { it.name in channelServerNames }.toSet()
            // The address falls back to the channel key when the channel declares none.
            ChannelDefinition(channelKey, messageReferences, channelServers, channelObject.address ?: channelKey)
        }
    }

    /** Parses every server from the `servers` section. */
    override fun getChannels(): List<ServerDefinition> {
        // Entries under `servers` that are not `Server` objects, such as references, are skipped.
        return asyncApi.servers.orEmpty().filterValues { it is Server }.map { (serverName, language) ->
            (language as Server).let { ServerDefinition(serverName, it.host, it.protocol) }
        }
    }

    /**
     * Walks the `operations` section and produces an [OperationExchange] for every
     * message of every operation.
     *
     * For each message reference of an operation:
     * - Builds the operation itself with the action declared in the spec.
     * - Builds the `reply` operation and the retry and DLQ operations from vendor extensions,
     *   picking their message reference at the same index (or the last one).
     * - Creates an [OperationExchange] for each resulting message pattern.
     */
    private fun buildOperationExchanges(messages: List<MessagePattern>): List<OperationExchange> {
        val channelDefs = buildChannels()
        return asyncApi.operations.orEmpty().entries.flatMap { (operationName, operation) ->
            operation as Operation
            // The position of a message in `operation.messages` selects the reply, retry and DLQ
            // message at the same position (see `findReferenceAt`).
            operation.messages.orEmpty().withIndex().flatMap { (index, messageRef) ->
                val operationsList = buildSendExchanges(channelDefs, messageRef, operation, operationName, messages)
                val replyOperations = buildReplyExchanges(channelDefs, index, operation, operationName, messages)
                val retryOperations = buildRetryExchanges(operation, index, channelDefs, operationName, messages)
                val dlqOperations = buildDlqExchanges(operation, index, channelDefs, operationName, messages)
                // Replies, retries and DLQ operations pair with send patterns by position. A
                // shorter list leaves the remaining exchanges with null for that part.
                operationsList.mapIndexed { i, op ->
                    OperationExchange(
                        op, replyOperations?.getOrNull(i), retryOperations?.getOrNull(i), dlqOperations?.getOrNull(i),
                        executionMode, file
                    )
                }
            }
        }
    }

    /** Builds the DLQ operations declared in the `x-ralraro-dlq` extension of an operation. */
    private fun buildDlqExchanges(
        operation: Operation,
        index: Int,
        channels: List<ChannelDefinition>,
        operationName: String,
        allMessages: List<MessagePattern>
    ): List<DlqOperation>? {
        // If the extension is absent, this is null and no DLQ operation is built. A parse failure
        // is logged and then rethrown, which aborts building the contract.
        val dlqOperationDTO: DlqOperationDTO? = try {
            val mapper = ObjectMapper()
            operation.extensionFields?.get("x-ralraro-dlq")
                ?.asString()
                ?.let { mapper.readValue(it, DlqOperationDTO::class.java) }
        } catch (e: Throwable) {
            consoleLogWithTag("Failed while parsing the retry operation for operation '$operationName': ${e.message}")
            throw e
        }

        // `dto.channel` names the DLQ channel, and the chosen message reference must be declared
        // in that channel's messages.
        return dlqOperationDTO?.let { dto ->
            findReferenceAt(dto.messages, index)?.let { messageRef ->
                val messageName = dto.channel.getReferenceName()
                val messageSchema = channels.findMessageSchema(messageRef.getReferenceName(), messageName)
                messageSchema.buildMessagePatterns(allMessages).map {
                    DlqOperation(
                        operation = ExchangeOperation(
                            operationName, Action.SEND, channels.findChannel(messageName),
                            it, operationId = operationName, channelMessageId = messageRef.getReferenceName()
                        ),
                        waitTimeInSeconds = dto.waitTimeInSeconds
                    )
                }
            }
        }
    }

    /** Builds the retry operations declared in the `x-ralraro-retry` extension of an operation. */
    private fun buildRetryExchanges(
        operation: Operation,
        index: Int,
        channels: List<ChannelDefinition>,
        operationName: String,
        allMessages: List<MessagePattern>
    ): List<RetryOperation>? {
        // If the extension is absent, this is null and no retry operation is built. A parse
        // failure is logged and rethrown.
        val retryOperationDTO: RetryOperationDTO? = try {
            val mapper = ObjectMapper()
            operation.extensionFields?.get("x-ralraro-retry")
                ?.asString()
                ?.let { mapper.readValue(it, RetryOperationDTO::class.java) }
        } catch (e: Throwable) {
            consoleLogWithTag("Failed while parsing the retry operation for operation '$operationName': ${e.message}")
            throw e
        }

        // `dto.channel` names the retry channel, and the chosen message reference must be declared
        // in that channel's messages.
        return retryOperationDTO?.let { dto ->
            findReferenceAt(dto.messages, index)?.let { messageRef ->
                val messageName = dto.channel.getReferenceName()
                val messageSchema = channels.findMessageSchema(messageRef.getReferenceName(), messageName)
                messageSchema.buildMessagePatterns(allMessages).map {
                    RetryOperation(
                        operation = ExchangeOperation(
                            operationName, Action.SEND, channels.findChannel(messageName),
                            it, operationId = operationName, channelMessageId = messageRef.getReferenceName()
                        ),
                        maxAttempts = dto.maxAttempts,
                        strategy = dto.strategy
                    )
                }
            }
        }
    }

    /** Builds the reply (response) operation exchanges for a request-reply operation. */
    private fun buildReplyExchanges(
        messageDefinitions: List<ChannelDefinition>,
        index: Int,
        operation: Operation,
        operationName: String,
        allMessages: List<MessagePattern>
    ): List<ExchangeOperation>? =
        operation.reply?.let { replyObject ->
            val reply = replyObject as OperationReply
            // A reply without `messages` yields null. A reply without `channel` uses the operation's
            // channel.
            reply.messages?.let { messages ->
                findReferenceAt(messages, index)?.let { messageRef ->
                    messageDefinitions.findMessageSchema(
                        messageRef.getReferenceName(),
                        (reply.channel ?: operation.channel).getReferenceName()
                    ).buildMessagePatterns(allMessages).map {
                        // Replies are always built with `Action.SEND`, whatever the request's
                        // action is.
                        ExchangeOperation(
                            operationName, Action.SEND,
                            messageDefinitions.findChannel((reply.channel ?: operation.channel).getReferenceName()),
                            it, operationId = operationName, channelMessageId = messageRef.getReferenceName()
                        )
                    }
                }
            }
        }

    /** Builds the send (request) operation exchanges for an operation. */
    private fun buildSendExchanges(
        definitions: List<ChannelDefinition>,
        messageRef: Reference,
        operation: Operation,
        operationName: String,
        allMessages: List<MessagePattern>
    ): List<ExchangeOperation> =
        definitions.findMessageSchema(messageRef.getReferenceName(), operation.channel.getReferenceName())
            .buildMessagePatterns(allMessages)
            .map {
                // The spec's action enum is converted through its name, so the names must be ones
                // `Action.parse` accepts.
                ExchangeOperation(
                    operationName,
                    Action.parse(operation.action.name),
                    definitions.findChannel(operation.channel.getReferenceName()),
                    it,
                    operationId = operationName,
                    channelMessageId = messageRef.getReferenceName()
                )

            }

    @JvmName("buildMessagePatternsFrom")
    private fun Any.buildMessagePatterns(messages: List<MessagePattern>): List<MessagePattern> =
        buildMessagePatterns(this, messages)

    /** Returns the reference at [index], or the last reference when there is none at that index. */
    private fun findReferenceAt(references: List<Reference>, index: Int): Reference? {
        // For example, with references [a, b], index 0 gives a and index 5 gives b. An empty list
        // gives null.
        return references.getOrNull(index) ?: references.lastOrNull()
    }

    /** Finds the message schema declared for [messageName] in the channel named [channelName]. */
    private fun List<ChannelDefinition>.findMessageSchema(messageName: String, channelName: String): Any {
        // `findChannel` throws first when the channel key is unknown. Otherwise the message key
        // must exist in that channel's `messages`.
        return findChannel(channelName).messages[messageName]
            ?: throw ContractException(
                withTag(
                    "No associated message schema found for message " +
                        "'$messageName' corresponding to channel '$channelName'", executionMode
                )
            )
    }

    /** Finds a channel definition by its channel key. */
    private fun List<ChannelDefinition>.findChannel(channelName: String): ChannelDefinition {
        // Lookup uses the channel key from `channels`, not its address. The first match wins.
        return this.find {
            it.name == channelName
        } ?: throw ContractException(
            withTag(
                "Cannot find channel with name: $channelName",
                executionMode
            )
        )
    }

    /** Last segment of the reference path, unescaped. */
    private fun Reference.getReferenceName(): String {
        // JSON Pointer escaping is undone on the last segment, for example
        // `#/components/messages/order~1created` gives `order/created`.
        return unescapeJsonPointer(ref.substringAfterLast("/"))
    }

    /**
     * Applies inline `examples` overrides to the base operation exchanges.
     *
     * For each base exchange, iterates all message examples of its operation and produces a new
     * exchange where the operation and reply carry the example of that name. Retry and DLQ
     * operations carry it too when they have a matching example, and are kept unchanged otherwise.
     */
    private fun applyExchangeOverrides(exchanges: List<OperationExchange>): List<OperationExchange> {
        // Each base exchange yields one variant per example of its operation. Exchanges whose
        // operation has no examples contribute nothing here.
        return buildList {
            exchanges.forEach { baseExchange ->
                val operation = baseExchange.operation
                val reply = baseExchange.replyOperation
                val retry = baseExchange.retryOperation
                val dlq = baseExchange.dlqOperation
                operation.messageExamples.forEach { messageExample ->
                    val retryExample = retry?.operation?.findExample(messageExample.name)
                    val dlExample = dlq?.operation?.findExample(messageExample.name)

                    this.add(
                        OperationExchange(
                            operation = operation.copy(messageExample = messageExample),
                            replyOperation = reply?.copy(
                                messageExample = reply.findExample(messageExample.name)
                            ),
                            retryOperation = retry?.takeIf { retryExample != null }?.copy(
                                operation = retry.operation.copy(messageExample = retryExample)
                            ) ?: retry,
                            dlqOperation = dlq?.takeIf { dlExample != null }?.copy(
                                operation = dlq.operation.copy(messageExample = dlExample)
                            ) ?: dlq,
                            executionMode = executionMode,
                            specFile = file
                        )
                    )
                }
            }
        }
    }
}
