/*
 * Defines the contract for protocol-specific messaging clients and a companion factory that builds
 * them. createClient resolves the server binding for the operation's channel and passes its host
 * and lowercased protocol to createProtocolClient. createProtocolClient builds a per-protocol
 * AsyncClientServerConfig and swaps in hostConnectionString for the host when that value is not
 * blank. It then picks a client class by matching the protocol against the AsyncProtocol values.
 * createAdminClient uses the same host and config rules to build an AdminClient2. Both factories
 * throw ContractException for a protocol that matches no branch.
 */
package io.ralraro.async.internal.client

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.AsyncProtocol.AMQP_PROTOCOL
import io.ralraro.async.constants.AsyncProtocol.EVENTBRIDGE_PROTOCOL
import io.ralraro.async.constants.AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL
import io.ralraro.async.constants.AsyncProtocol.IBMMQ_PROTOCOL
import io.ralraro.async.constants.AsyncProtocol.JMS_PROTOCOL
import io.ralraro.async.constants.AsyncProtocol.KAFKA_PROTOCOL
import io.ralraro.async.constants.AsyncProtocol.MQTT_PROTOCOL
import io.ralraro.async.constants.AsyncProtocol.SNS_PROTOCOL
import io.ralraro.async.constants.AsyncProtocol.SQS_PROTOCOL
import io.ralraro.async.constants.AsyncProtocol.WS_PROTOCOL
import io.ralraro.async.constants.read
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.bindings.ServerBindingResolver
import io.ralraro.async.internal.client.admin.AdminClient2
import io.ralraro.async.internal.client.admin.AmqpAdminClient
import io.ralraro.async.internal.client.admin.EventBridgeAdminClient
import io.ralraro.async.internal.client.admin.GooglePubSubAdminClient
import io.ralraro.async.internal.client.admin.IbmMqAdminClient
import io.ralraro.async.internal.client.admin.JmsAdminClient
import io.ralraro.async.internal.client.admin.KafkaAdminClient
import io.ralraro.async.internal.client.admin.MqttAdminClient
import io.ralraro.async.internal.client.admin.SnsAdminClient
import io.ralraro.async.internal.client.admin.SqsAdminClient
import io.ralraro.async.internal.client.admin.WebSocketAdminClient
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.client.config.SchemaRegistryProps
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException

/**
 * Each supported protocol has its own implementing class, and the companion's when branches choose
 * which one to build.
 */
interface AsyncClient {
    val executionContext: TimeoutConfig
    val externalConfig: AsyncExternalConfig
    val protocol: AsyncProtocol

    /**
     * The factory fills this with the config that AsyncClientServerConfig.from builds for the
     * client's protocol and mode.
     */
    val clientServerConfig: AsyncClientServerConfig

    /**
     * The message argument defaults to null, so callers can open an operation without supplying a
     * MessageValue.
     */
    fun open(operation: Operation, exchange: OperationExchange, message: MessageValue? = null): AsyncResult

    /**
     * The callback takes a MessageValue and returns Unit, so it can only report results through
     * side effects. The caller receives the Thread.
     */
    fun launch(name: String, mode: ExecutionMode, target: String, exchangeToResult: (MessageValue) -> Unit): Thread

    fun close()

    /**
     * FACTORY returns the companion object itself, so callers can hold the factory as an ordinary
     * value.
     */
    companion object AsyncClientFactory {
        val FACTORY: AsyncClientFactory get() = this

        // Always passes isEnabled explicitly, so createClient's default of true applies only to
        // callers that reach createClient directly.
        fun create(
            operation: Operation,
            timeout: TimeoutConfig,
            resolver: Resolver,
            asyncSpec: AsyncSpec,
            mode: ExecutionMode,
            isEnabled: Boolean,
            externalConfig: AsyncExternalConfig,
            ralraroConfig: RalraroConfig,
        ): AsyncClient = createClient(operation, timeout, resolver, asyncSpec, mode, isEnabled, externalConfig, ralraroConfig)

        // Read on every access; when set, it overrides the host resolved from the spec
        val hostConnectionString: String
            get() = read("HOST_CONNECTION_STRING")

        // For example, a binding with protocol "KAFKA" becomes "kafka" here and leads to a
        // KafkaMessagingClient aimed at the binding's host, unless hostConnectionString overrides
        // that host.
        fun createClient(
            operation: Operation,
            timeout: TimeoutConfig,
            resolver: Resolver,
            asyncSpec: AsyncSpec,
            mode: ExecutionMode,
            isEnabled: Boolean = true,
            externalConfig: AsyncExternalConfig,
            ralraroConfig: RalraroConfig,
        ): AsyncClient {
            // The execution mode is part of the lookup, so the same operation can resolve to
            // different servers in different modes.
            val definition = ServerBindingResolver.resolveBindingForChannel(asyncSpec, operation, ralraroConfig, mode)
            val host = definition.host
            // createProtocolClient lowercases the protocol again, which covers callers that invoke
            // it directly with mixed-case input.
            val protocol = definition.protocol.lowercase()

            return createProtocolClient(
                protocol,
                host,
                mode,
                resolver,
                isEnabled,
                timeout,
                externalConfig,
                ralraroConfig,
                asyncSpec
            )
        }

        fun createProtocolClient(
            protocol: String,
            host: String,
            mode: ExecutionMode,
            resolver: Resolver,
            isEnabled: Boolean,
            timeout: TimeoutConfig,
            externalConfig: AsyncExternalConfig,
            ralraroConfig: RalraroConfig,
            asyncSpec: AsyncSpec,
        ): AsyncClient {
            // The config is built before the protocol is matched, so an unsupported protocol still
            // reaches AsyncClientServerConfig.from before the exception is thrown.
            val config = AsyncClientServerConfig.from(ralraroConfig, asyncSpec, protocol, mode)
            // A blank or whitespace-only override keeps the spec host. Any other value replaces
            // the host for every protocol.
            val targetHost = hostConnectionString.ifBlank { host }
            return when (protocol.lowercase()) {
                // Kafka is the only branch that also receives SchemaRegistryProps, built from the
                // same RalraroConfig, spec and mode.
                KAFKA_PROTOCOL.value -> KafkaMessagingClient(
                    targetHost, mode, resolver, isEnabled, timeout, externalConfig, clientServerConfig = config,
                    schemaRegistryProps = SchemaRegistryProps.from(ralraroConfig, asyncSpec, executionMode = mode)
                )

                SQS_PROTOCOL.value -> SqsMessageClient(
                    targetHost,
                    mode,
                    resolver,
                    isEnabled,
                    timeout,
                    externalConfig,
                    clientServerConfig = config
                )

                SNS_PROTOCOL.value -> SnsMessagePublisher(
                    targetHost,
                    mode,
                    resolver,
                    isEnabled,
                    timeout,
                    externalConfig,
                    clientServerConfig = config
                )

                EVENTBRIDGE_PROTOCOL.value -> EventBridgePublisher(
                    targetHost,
                    mode,
                    resolver,
                    isEnabled,
                    timeout,
                    externalConfig,
                    clientServerConfig = config
                )

                // PubSubClient takes the same config under the parameter name serverConfig instead
                // of clientServerConfig.
                GOOGLE_PUBSUB_PROTOCOL.value -> PubSubClient(
                    targetHost,
                    mode,
                    resolver,
                    isEnabled,
                    timeout,
                    externalConfig,
                    serverConfig = config
                )

                // The AMQP and IBM MQ clients also receive their AsyncProtocol constant, passed
                // positionally after the named config argument.
                AMQP_PROTOCOL.value -> AmqpClient(
                    targetHost,
                    mode, resolver,
                    isEnabled,
                    timeout,
                    externalConfig,
                    clientServerConfig = config,
                    AsyncProtocol.AMQP_PROTOCOL
                )

                IBMMQ_PROTOCOL.value -> IbmMqClient(
                    targetHost,
                    mode, resolver,
                    isEnabled,
                    timeout,
                    externalConfig,
                    clientServerConfig = config,
                    AsyncProtocol.IBMMQ_PROTOCOL
                )

                // JMS and the branches after it get no protocol constant, only the shared argument
                // set.
                JMS_PROTOCOL.value -> JmsClient(
                    targetHost,
                    mode,
                    resolver,
                    isEnabled,
                    timeout,
                    externalConfig,
                    clientServerConfig = config,
                )

                MQTT_PROTOCOL.value -> MqttAsyncClient(
                    targetHost,
                    mode,
                    resolver,
                    isEnabled,
                    timeout,
                    externalConfig,
                    clientServerConfig = config
                )

                WS_PROTOCOL.value -> WebSocketClient(
                    targetHost,
                    mode,
                    resolver,
                    isEnabled,
                    timeout,
                    externalConfig,
                    clientServerConfig = config
                )

                else -> throw ContractException("Unsupported protocol: $protocol")
            }
        }

        // Builds an admin client from the host, mode and config only. Unlike the messaging
        // clients, it takes no resolver, timeout, enablement flag or external config.
        fun createAdminClient(
            protocol: String,
            host: String,
            mode: ExecutionMode,
            asyncSpec: AsyncSpec,
            ralraroConfig: RalraroConfig,
        ): AdminClient2 {
            val config = AsyncClientServerConfig.from(ralraroConfig, asyncSpec, protocol, mode)
            // The same rule as for messaging clients applies: a non-blank hostConnectionString
            // overrides the spec host.
            val targetHost = hostConnectionString.ifBlank { host }

            // Each supported protocol has an admin counterpart here, so adding a protocol means
            // adding a branch to both when expressions.
            return when (protocol.lowercase()) {
                KAFKA_PROTOCOL.value -> KafkaAdminClient(targetHost, mode, config)
                SQS_PROTOCOL.value -> SqsAdminClient(targetHost, mode, config)
                SNS_PROTOCOL.value -> SnsAdminClient(targetHost, mode, config)
                EVENTBRIDGE_PROTOCOL.value -> EventBridgeAdminClient(targetHost, mode, config)
                GOOGLE_PUBSUB_PROTOCOL.value -> GooglePubSubAdminClient(targetHost, mode, config)
                AMQP_PROTOCOL.value -> AmqpAdminClient(targetHost, mode, config)
                IBMMQ_PROTOCOL.value -> IbmMqAdminClient(targetHost, mode, config)
                JMS_PROTOCOL.value -> JmsAdminClient(targetHost, mode, config)
                MQTT_PROTOCOL.value -> MqttAdminClient(targetHost, mode, config)
                WS_PROTOCOL.value -> WebSocketAdminClient(targetHost, mode, config)
                else -> throw ContractException("Unsupported protocol for admin client: $protocol")
            }
        }

    }
}
