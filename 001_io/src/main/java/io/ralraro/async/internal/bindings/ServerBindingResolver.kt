/*
 * Maps AsyncAPI channels to the server endpoints a client should connect to, and those endpoints
 * to license protocols. Each channel's servers come from spec.parseChannels, and a channel listing
 * none takes host and protocol from AsyncClientServerConfig.fromSpecOrConfig. Single-channel
 * lookups use only the first listed server, while resolveClientEndpoints keeps every server and
 * groups channels sharing an endpoint, which toLicenseProtocols reduces to distinct protocols.
 */
package io.ralraro.async.internal.bindings

import io.ralraro.async.ExecutionMode
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.internal.asyncapi.ServerDefinition
import io.ralraro.async.internal.client.ClientEndpoint
import io.ralraro.async.internal.client.ClientEndpointDefinition
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.core.RalraroConfig
import io.ralraro.license.core.RalraroProtocol

object ServerBindingResolver {
    private fun resolveBinding(
        spec: AsyncSpec,
        channelName: String,
        ralraroConfig: RalraroConfig,
        executionMode: ExecutionMode
    ): ServerDefinition {
        val servers = spec.parseChannels(channelName)
        // A channel with no declared servers falls back to the config- or spec-level client
        // settings.
        if (servers.isEmpty()) {
            val clientConfig = AsyncClientServerConfig.fromSpecOrConfig(ralraroConfig, spec, executionMode)
            return ServerDefinition(
                host = clientConfig.host,
                rawTemplate = clientConfig.host,
                protocol = clientConfig.protocol,
            )
        }
        // Any servers after the first are ignored by this lookup.
        val firstServer = servers.first()
        return try {
            val clientConfig = AsyncClientServerConfig.from(ralraroConfig, spec, firstServer.protocol, executionMode)
            ServerDefinition(
                host = clientConfig.host,
                rawTemplate = clientConfig.host,
                protocol = clientConfig.protocol,
            )
        } catch (e: Exception) {
            // If building the config for that protocol throws, the spec's server entry is returned
            // unchanged.
            firstServer
        }
    }

    fun resolveBindingForChannel(
        spec: AsyncSpec,
        channel: Operation,
        ralraroConfig: RalraroConfig,
        executionMode: ExecutionMode
    ): ServerDefinition {
        return resolveBinding(spec, channel.topic, ralraroConfig, executionMode)
    }

    fun resolveHost(
        spec: AsyncSpec,
        channelName: String,
        ralraroConfig: RalraroConfig,
        executionMode: ExecutionMode
    ): String {
        return resolveBinding(spec, channelName, ralraroConfig, executionMode).host
    }

    /**
     * Synchronized on the object, so concurrent calls to this method run one at a time; the other
     * methods take no lock.
     */
    @Synchronized
    fun resolveClientEndpoints(
        spec: AsyncSpec,
        channelNames: Set<String>,
        ralraroConfig: RalraroConfig,
        executionMode: ExecutionMode
    ): Set<ClientEndpointDefinition> {
        val serverChannelPairs = channelNames.flatMap { channelName ->
            val servers = spec.parseChannels(channelName)
            if (servers.isEmpty()) {
                val clientConfig = AsyncClientServerConfig.fromSpecOrConfig(ralraroConfig, spec, executionMode)
                val endpointKey = ClientEndpoint(
                    protocol = clientConfig.protocol,
                    host = clientConfig.host,
                    featureMetadata = spec.featureMetadata
                )
                listOf(Pair(endpointKey, channelName))
            } else {
                servers.map { binding ->
                    val host = try {
                        // The configured host takes precedence, and the spec's host is used only
                        // when the config lookup throws; the protocol always comes from the spec
                        // binding.
                        AsyncClientServerConfig.from(ralraroConfig, spec, binding.protocol, executionMode).host
                    } catch (e: Exception) {
                        binding.host
                    }

                    Pair(
                        ClientEndpoint(
                            protocol = binding.protocol,
                            host = host,
                            featureMetadata = spec.featureMetadata
                        ),
                        channelName
                    )
                }
            }
        }

        // Pairs with equal endpoint keys merge into one definition, so channels a and b on one
        // server yield a single definition with topics {a, b}.
        return serverChannelPairs.groupBy({ it.first }, { it.second }).map { (endpoint, topics) ->
            ClientEndpointDefinition(
                server = endpoint,
                topics = topics.toSet(),
            )
        }.toSet()
    }

    /**
     * Protocols with no matching AsyncProtocol entry are dropped and duplicates removed, so two
     * endpoints sharing a protocol yield one entry.
     */
    fun toLicenseProtocols(servers: Set<ClientEndpointDefinition>): List<RalraroProtocol> =
        servers
            .map { it.endpoint }
            .mapNotNull { endpoint -> AsyncProtocol.entries.find { it.value == endpoint.protocol }?.licenseProtocol }
            .toSet()
            .toList()
}
