/*
 * Reads an AsyncAPI v3 document from YAML, after applying an overlay, and turns its components,
 * channels, operations and servers into the pattern and exchange objects the async contract engine
 * works with. Component schemas, messages and correlation ids go into one pattern mapper, which is
 * built once at construction. Message patterns derived from it are attached to operations by
 * resolving each channel and message reference by the last segment of its ref path. Operations
 * with a reply become request/reply exchanges and others become single exchanges, and each one is
 * then split per example and merged with externally supplied examples.
 */
package io.ralraro.async.core.spec.asyncapi

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v3._0_0.model.AsyncAPI
import com.asyncapi.v3._0_0.model.channel.Channel
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.asyncapi.v3._0_0.model.operation.Operation
import com.asyncapi.v3._0_0.model.operation.reply.OperationReply
import com.asyncapi.v3._0_0.model.server.Server
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.correlation.CorrelationIdPattern
import io.ralraro.async.core.correlation.MessageExample
import io.ralraro.async.core.correlation.MessagePattern
import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.async.core.impl.exchange.model.AsyncExchange
import io.ralraro.async.core.impl.exchange.model.AsyncOperation
import io.ralraro.async.core.impl.exchange.model.MessageDirection
import io.ralraro.async.core.lookup.OverlayResolver
import io.ralraro.async.core.schemapatterns.AsyncApiPatternMapper
import io.ralraro.async.core.schemapatterns.AsyncApiVersion
import io.ralraro.async.core.schemapatterns.AsyncSpecification
import io.ralraro.async.core.schemapatterns.ContractBundle
import io.ralraro.async.core.schemapatterns.TriggerKind
import io.ralraro.async.core.withTag
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import java.io.File

class AsyncApiSpec(
    override val specFile: File,
    val asyncApi: AsyncAPI,
    override val mode: ExecutionMode,
    override val version: AsyncApiVersion = AsyncApiVersion.V3
) : AsyncSpecification {

    /**
     * Built eagerly in the constructor, before any other method runs, because extractMessages
     * calls parseAny and resolveCorrelationId on it. A document without a components section still
     * gets a mapper, backed by empty maps.
     */
    override val componentPatterns: AsyncApiPatternMapper =
        asyncApi.components?.let { c ->
            AsyncApiPatternMapper(
                schemas = c.schemas ?: emptyMap(),
                messages = c.messages ?: emptyMap(),
                correlationIds = c.correlationIds ?: emptyMap(),
                mode = mode,
                version = version,
                specFile = specFile
            )
        } ?: AsyncApiPatternMapper(
            schemas = emptyMap(),
            messages = emptyMap(),
            correlationIds = emptyMap(),
            mode = mode,
            version = version,
            specFile = specFile
        )

    /**
     * The bundle's resolver comes from every pattern the mapper knows, so references between
     * component schemas can be resolved inside the bundle.
     */
    override fun createBundle(): ContractBundle = ContractBundle(specFile, componentPatterns.allPatterns().resolverFor(), this)

    override fun getOperationExchanges(resolver: Resolver): List<AsyncExchange> {
        // Raw exchanges come first, with one per operation message, or one per reply message when
        // a reply is declared.
        val operationExchanges = buildOperationExchanges(extractMessages())
        // Operations without any examples drop out of the expanded list here.
        val expandedExchanges = expandExchanges(operationExchanges)
        // External examples are keyed off one representative exchange per operation, chosen by
        // selectExchanges.
        val externalExampleExchanges = ExternalisedExample.externalExamplesBasedOperationExchanges(
            resolver = resolver,
            specPath = specFile,
            mode = mode,
            operationExchanges = selectExchanges(operationExchanges, expandedExchanges)
        )
        // The raw exchanges are returned only when neither expansion nor external examples
        // produced anything. If any operation produced one, operations that produced none are
        // absent from the result.
        return (expandedExchanges + externalExampleExchanges).ifEmpty { operationExchanges }
    }

    override fun getServersForTopic(
        topic: String,
        publishers: Set<String>,
        subscribers: Set<String>
    ): List<ServerConfig> {
        val servers = extractServers()

        // With no servers declared, the configs are built from the publisher and subscriber sets
        // the caller passes in.
        if (servers.isEmpty()) {
            return logServers(ServerConfig.forReferences(publishers, subscribers))
        }

        // Find the channel for this topic to check if it has specific server bindings
        val channel = extractChannels().find { it.address == topic }
            ?: throw ContractException(withTag("No channel object found for topic: '$topic'", mode))

        // If no specific server bindings on the channel, use all available servers
        return if (channel.serverRefs.isEmpty()) {
            // Topic is matched against the channel address, which falls back to the channel key in
            // extractChannels.
            logServers(servers)
        } else {
            // Filter by server refs
            val filtered = servers.filter { it.name in channel.serverRefs }
            // The channel names servers, but none of them matched a declared Server entry by key,
            // so this is a spec error.
            if (filtered.isEmpty()) {
                throw ContractException(withTag("No server object found for server references specified under topic: '$topic'", mode))
            }
            logServers(filtered)
        }
    }

    /**
     * Returns its input unchanged, so every return path above can log and return in one
     * expression.
     */
    private fun logServers(servers: List<ServerConfig>): List<ServerConfig> {
        consoleLogWithTag("Using the servers: ${servers.joinToString(", ") { it.host }}", mode)
        return servers
    }

    private fun selectExchanges(
        parsedMessages: List<AsyncExchange>,
        expandedExchanges: List<AsyncExchange>
    ): List<AsyncExchange> {
        // groupBy keeps first-seen order, and raw exchanges precede expanded ones. For an
        // operation with a raw exchange and two expanded exchanges carrying examples e1 and e2,
        // the first exchange whose example is set is picked, which is e1 if the raw one has none.
        return parsedMessages.plus(expandedExchanges)
            // Per operation, prefer an exchange that carries an example.
            .groupBy { it.operation.operationName }
            .mapNotNull { (_, exchanges) ->
                exchanges.find { it.operation.example != null } ?: exchanges.firstOrNull()
            }
    }

    /**
     * Message ids are the component keys. Each component message value is cast to Message, so
     * entries are expected to be inline message objects.
     */
    private fun extractMessages(): List<MessagePattern> {
        val messages = asyncApi.components?.messages ?: return emptyList()

        return messages.map { (name, messageObject) ->
            val message = messageObject as Message
            // A missing header schema becomes an empty object pattern, while a missing payload
            // becomes NullPattern, meaning no body.
            val headerPattern = componentPatterns.parseAny(message.headers) ?: JSONObjectPattern()
            val bodyPattern = componentPatterns.parseAny(message.payload) ?: NullPattern
            val examples = MessageExample.fromMessage(message)
            // Only declared correlation ids that the mapper resolves get a pattern, and it is
            // built over the same header and body patterns as the message.
            val correlationId = message.correlationId?.let { componentPatterns.resolveCorrelationId(it) }?.let {
                CorrelationIdPattern(
                    correlationId = it,
                    headerPattern = headerPattern,
                    bodyPattern = bodyPattern
                )
            }
            MessagePattern(
                messageId = name,
                headerPattern = headerPattern,
                bodyPattern = bodyPattern,
                examples = examples,
                correlationId = correlationId
            )
        }
    }

    private fun extractChannels(): List<ChannelDefinition> {
        // Channels are keyed by name, and that key is what operation channel refs resolve to in
        // findChannel.
        val channels = asyncApi.channels ?: emptyMap()

        return channels.map { (channelKey, channelObject) ->
            val channel = channelObject as Channel
            val messages = channel.messages ?: emptyMap()

            // Extract server refs from channel
            val serverRefs = channel.servers?.map { it.refName() }?.toSet() ?: emptySet()

            ChannelDefinition(
                name = channelKey,
                messages = messages,
                serverRefs = serverRefs,
                address = channel.address ?: channelKey
            )
        }
    }

    /**
     * Entries that are not Server objects, such as references, are skipped rather than resolved.
     */
    override fun extractServers(): List<ServerConfig> {
        val servers = asyncApi.servers ?: emptyMap()

        return servers.mapNotNull { (name, server) ->
            if (server is Server) {
                ServerConfig(name, server.host, server.protocol)
            } else {
                null
            }
        }
    }

    /**
     * Walks operations in map order and emits exchanges for each message ref of each operation. A
     * missing channel or message anywhere aborts the whole build with a ContractException.
     */
    private fun buildOperationExchanges(messages: List<MessagePattern>): List<AsyncExchange> {
        val channels = extractChannels()
        val operations = asyncApi.operations ?: emptyMap()
        val allExchanges = mutableListOf<AsyncExchange>()

        operations.forEach { (operationKey, operationObject) ->
            val operation = operationObject as Operation
            (operation.messages ?: emptyList()).forEach { opRef ->
                val messageName = opRef.refName()
                // The channel is resolved once per message ref, by the ref's last path segment.
                val channelName = operation.channel.refName()

                // The message ref name must also be a key in that channel's messages map, or
                // findMessageSchema throws.
                val channelDef = findMessageSchema(channels, messageName, channelName)

                // Check extensions for side effects and triggers
                val sideEffectExt = operation.extensionFields?.get("x-ralraro-side-effect")
                // Both extension values go to TriggerKind.fromValue even when absent.
                val triggerExt = operation.extensionFields?.get("x-ralraro-trigger")

                val operationDef = AsyncOperation(
                    operationName = operationKey,
                    direction = MessageDirection.fromString(operation.getAction().name),
                    channel = channels.findChannel(operation.channel.refName()).address,
                    messagePattern = channelDef.findMessagePattern(messages),
                    operationId = operationKey,
                    sideEffect = TriggerKind.fromValue(sideEffectExt),
                    trigger = TriggerKind.fromValue(triggerExt),
                )

                // Each reply message yields its own exchange sharing the same request operation. A
                // reply without a channel ref falls back to the operation's channel.
                val exchanges = operation.reply?.let { replyObject ->
                    val reply = replyObject as OperationReply
                    (reply.messages ?: emptyList()).map {
                        val replyMessageName = it.refName()
                        val replyChannelName = reply.channel?.refName() ?: channelName
                        val replyChannelDef = findMessageSchema(channels, replyMessageName, replyChannelName)

                        // Reply operations are always SEND, carry the request's operation key, and
                        // have no side effect or trigger.
                        val asyncOperationReply = AsyncOperation(
                            operationName = operationKey,
                            direction = MessageDirection.SEND,
                            channel = channels.findChannel(replyChannelName).address,
                            messagePattern = replyChannelDef.findMessagePattern(messages),
                            operationId = operationKey
                        )

                        AsyncExchange(
                            operation = operationDef,
                            reply = asyncOperationReply,
                            mode = mode,
                            specFile = specFile
                        )
                    }
                } ?: listOf(
                    AsyncExchange(
                        operation = operationDef,
                        mode = mode,
                        specFile = specFile
                    )
                )

                allExchanges.addAll(exchanges)
            }
        }

        return allExchanges
    }

    private fun expandExchanges(exchanges: List<AsyncExchange>): List<AsyncExchange> {
        // Each exchange yields one exchange per operation example. An operation with zero examples
        // yields nothing, even if its reply has examples.
        return exchanges.flatMap { exchange ->
            val operation = exchange.operation
            val reply = exchange.reply

            if (reply == null) {
                // For exchanges without reply, create an exchange for each operation example
                operation.examples.map { example ->
                    val op = operation.copy(example = example)
                    AsyncExchange(
                        operation = op,
                        mode = mode,
                        specFile = specFile
                    )
                }
            } else {
                // For exchanges with reply, match by operation example name
                operation.examples.map { operationExample ->
                    val replyExample = reply.findExample(operationExample.name)
                    AsyncExchange(
                        operation = operation.copy(example = operationExample),
                        reply = reply.copy(example = replyExample),
                        mode = mode,
                        specFile = specFile
                    )
                }
            }
        }
    }

    /**
     * Returns the channel's raw message entry, untyped, and lets findMessagePattern turn it into a
     * pattern.
     */
    private fun findMessageSchema(
        channels: List<ChannelDefinition>,
        messageName: String,
        channelName: String
    ): Any {
        return channels.findChannel(channelName).messages[messageName] ?: throw ContractException(
            withTag("No associated message schema found for message '$messageName' corresponding to channel '$channelName'", mode)
        )
    }

    /**
     * For example, "#/channels/orders" becomes "orders". A ref with no slash is returned whole.
     */
    private fun Reference.refName(): String = ref.substringAfterLast("/")

    /**
     * Matches on the channel key, not the address. Callers holding an address must compare against
     * address instead, as getServersForTopic does.
     */
    private fun List<ChannelDefinition>.findChannel(name: String) = this.find { it.name == name } ?: throw ContractException(
        withTag("Cannot find channel with name: $name", mode)
    )

    companion object {
        fun load(file: File, mode: ExecutionMode): AsyncSpecification {
            // The overlay is resolved per spec file and applied to the raw text before Jackson
            // sees it.
            val overlay = OverlayResolver.overlayFor(file, mode)
            // Reading, overlay application and YAML mapping all sit inside this try, so any
            // failure there surfaces as a ContractException carrying the original message.
            val asyncApi: AsyncAPI = try {
                ObjectMapper(YAMLFactory()).readValue(
                    OpenApiSpecification.applyOverlay(file.readText(), overlay),
                    AsyncAPI::class.java
                )
            } catch (e: Exception) {
                throw ContractException(withTag("Failed while parsing the spec: ${e.message}", mode))
            }

            // The version is left at its V3 default.
            return AsyncApiSpec(
                specFile = file,
                asyncApi = asyncApi,
                mode = mode
            )
        }
    }

}
