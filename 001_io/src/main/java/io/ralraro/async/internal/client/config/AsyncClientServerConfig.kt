/*
 * Holds one broker server's connection settings read from JSON, and picks which settings a client
 * should use for a specification. Both factories load the server list from the test config in TEST
 * mode and from the mock config in any other mode. They then look for a configured server whose
 * protocol matches case-insensitively. If none matches, from falls back to the specification's
 * servers or a HOST_CONNECTION_STRING value, while fromSpecOrConfig falls back to the
 * specification's first server. Configs built from the specification carry only a host and a
 * protocol; type and client stay null and resolve through brokerType and clientProps.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import io.ralraro.async.ExecutionMode
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.read
import io.ralraro.async.internal.asyncapi.ServerDefinition
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.withTag
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException

/**
 * Forces Jackson's default bean deserialization for this class, even if a different deserializer
 * is registered on a supertype such as AsyncServerConfig; unknown JSON keys are skipped.
 */
@JsonDeserialize(using = JsonDeserializer.None::class)
@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncClientServerConfig(
    @JsonProperty("host")
    val host: String,

    @JsonProperty("protocol")
    val protocol: String,

    @JsonProperty("type")
    val type: BrokerType? = null,

    @JsonProperty("adminCredentials")
    val adminProps: Map<String, Any> = emptyMap(),

    @JsonProperty("client")
    val client: AsyncClientProps? = null,
) : AsyncServerConfig {
    @get:JsonIgnore
    val brokerType: BrokerType
        get() = type ?: BrokerType.EXTERNAL

    /**
     * A missing "client" yields an AsyncClientProps whose consumer and producer maps are both
     * empty.
     */
    @get:JsonIgnore
    val clientProps: AsyncClientProps
        get() = client ?: AsyncClientProps()

    companion object {
        // Falls back to the servers declared in the specification when the config has none for the protocol.
        fun from(
            ralraroConfig: RalraroConfig,
            specification: AsyncSpec,
            protocol: String,
            executionMode: ExecutionMode,
        ): AsyncClientServerConfig {
            // This call sits outside the try, so a failure while loading the mode's config
            // propagates instead of triggering the specification fallback.
            val serversFromConfig = serversFromConfig(specification, executionMode, ralraroConfig)
            // Any exception from fromConfig, such as no configured server for the protocol,
            // switches to the specification-based lookup.
            return try {
                fromConfig(serversFromConfig, protocol, executionMode, specification)
            } catch (e: Exception) {
                fromSpecification(specification, protocol, executionMode)
            }
        }

        private fun serversFromConfig(
            specification: AsyncSpec,
            executionMode: ExecutionMode,
            ralraroConfig: RalraroConfig,
        ): List<AsyncClientServerConfig> {
            // Only TEST reads AsyncTestConfig; every other execution mode reads AsyncMockConfig.
            val serversFromConfig =
                if (executionMode == ExecutionMode.TEST) AsyncTestConfig.from(ralraroConfig, specification).servers else AsyncMockConfig.from(
                    ralraroConfig, specification
                ).servers
            return serversFromConfig
        }

        // Uses the protocol of the specification's first server, or the first configured server when the specification has none.
        fun fromSpecOrConfig(
            ralraroConfig: RalraroConfig,
            specification: AsyncSpec,
            executionMode: ExecutionMode,
        ): AsyncClientServerConfig {
            val channels = specification.channels()
            val serversFromConfig = serversFromConfig(specification, executionMode, ralraroConfig)
            // With no servers in the specification there is no protocol to match, so the first
            // configured server is returned whatever its protocol, and an empty list throws.
            val protocol = channels.firstOrNull()?.protocol ?: return fromConfigFirstServer(serversFromConfig, executionMode, specification)
            return try {
                fromConfig(serversFromConfig, protocol, executionMode, specification)
            } catch (e: Exception) {
                // The fallback uses the first specification server with its own protocol, which
                // must still pass the AsyncProtocol check in createDefaultServerConfig.
                val server = channels.first()
                createDefaultServerConfig(server, server.protocol)
            }
        }

        private fun fromConfigFirstServer(
            servers: List<AsyncClientServerConfig>,
            executionMode: ExecutionMode,
            specification: AsyncSpec,
        ): AsyncClientServerConfig {
            // Reached only when the specification has no servers either, so the message reports
            // both sources as empty.
            return servers.firstOrNull() ?: throw ContractException(
                "No server configuration found in ${executionMode.name.lowercase()} config and no servers ${"defined in specification '${specification.specExecutionInfo.filePathFromConfig}'".withTag(executionMode)}"
            )
        }

        private fun fromConfig(
            servers: List<AsyncClientServerConfig>,
            protocol: String,
            executionMode: ExecutionMode,
            specification: AsyncSpec,
        ): AsyncClientServerConfig {
            // The match ignores case, so "KAFKA" matches a server declared as "kafka"; when
            // several servers share a protocol, the earliest in the list wins.
            return servers.firstOrNull { it.protocol.equals(protocol, ignoreCase = true) } ?: throw ContractException(
                "No server configuration found for protocol '$protocol' in ${executionMode.name.lowercase()} ${"config for specification '${specification.specExecutionInfo.filePathFromConfig}'".withTag(executionMode)}"
            )
        }

        private fun fromSpecification(
            specification: AsyncSpec,
            protocol: String,
            executionMode: ExecutionMode,
        ): AsyncClientServerConfig {
            val servers = specification.channels()
            if (servers.isEmpty()) {
                // The connection string becomes the host, and the requested protocol is stored as
                // given, without the AsyncProtocol check.
                if (read("HOST_CONNECTION_STRING").isNotEmpty()) return AsyncClientServerConfig(
                    read("HOST_CONNECTION_STRING"), protocol
                )
                throw ContractException(
                    "No server configuration found in ${executionMode.name.lowercase()} config and no servers defined in specification '${specification.specExecutionInfo.filePathFromConfig}' ${"for protocol '$protocol'".withTag(executionMode)}"
                )
            }
            // Throws from findServerByProtocol when no specification server uses this protocol, so
            // no fallback follows.
            return createDefaultServerConfig(findServerByProtocol(servers, protocol, specification, executionMode), protocol)
        }

        private fun findServerByProtocol(
            servers: List<ServerDefinition>,
            protocol: String,
            specification: AsyncSpec,
            executionMode: ExecutionMode,
        ): ServerDefinition {
            // Uses the same case-insensitive, first-match rule as fromConfig, but over the
            // specification's servers.
            return servers.firstOrNull { it.protocol.equals(protocol, ignoreCase = true) } ?: throw ContractException(
                "No server found for protocol '$protocol' in specification ${"'${specification.specExecutionInfo.filePathFromConfig}'".withTag(executionMode)}"
            )
        }

        private fun createDefaultServerConfig(
            server: ServerDefinition,
            protocol: String,
        ): AsyncClientServerConfig {
            // Rejects a protocol that matches no AsyncProtocol value, ignoring case.
            if (AsyncProtocol.entries.firstOrNull { it.value.equals(protocol, ignoreCase = true) } == null) throw ContractException("Unsupported protocol: $protocol")
            // Stores the enum's own spelling, so a protocol given in other letter case comes out
            // in the entry's casing; only the host is copied from the server.
            return AsyncClientServerConfig(server.host, AsyncProtocol.entries.first { it.value.equals(protocol, ignoreCase = true) }.value)
        }
    }
}
