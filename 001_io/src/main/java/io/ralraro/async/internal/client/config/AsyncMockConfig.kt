/*
 * Turns a stub's resolved settings map into an AsyncMockConfig: Jackson converts the map into
 * AsyncMockConfigDTO, and the DTO is then paired with a server list obtained separately. The two
 * `from` overloads get servers from AsyncServerConfigResolver, while readConfig takes the client
 * servers parsed from the map itself. updateWithPort works on the raw map instead, putting a
 * localhost entry for the mock's port at the head of `servers` and pointing `inMemoryBroker` at
 * that port.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.SpecType
import java.io.File

private const val IN_MEMORY_BROKER_CONFIG_KEY = "inMemoryBroker"

private const val SERVERS_CONFIG_KEY = "servers"

data class AsyncMockConfig(
    val inMemoryBroker: InMemoryBrokerMockConfig? = null,
    val servers: List<AsyncClientServerConfig> = emptyList(),
    val schemaRegistryProps: SchemaRegistryProps? = null,
) {

    companion object {
        /**
         * The Kotlin module lets conversion fill absent keys from constructor defaults, so an
         * empty map yields an empty-server config.
         */
        private val mapper = ObjectMapper().registerKotlinModule()

        /**
         * When no stub config exists the empty map is parsed, giving defaults; any failure is
         * logged and rethrown as ContractException naming the spec path.
         */
        fun from(ralraroConfig: RalraroConfig, specFile: File): AsyncMockConfig {
            return try {
                val stubConfig = ralraroConfig.stubConfigFor(specFile, SpecType.ASYNCAPI)
                val raw = stubConfig?.resolvedConfig().orEmpty()
                val dto = readConfigDTO(raw).getOrThrow()
                // Only AsyncClientServerConfig entries survive; other server kinds returned by the
                // resolver are dropped.
                val servers = AsyncServerConfigResolver.extractServers(stubConfig, ralraroConfig.version).filterIsInstance<AsyncClientServerConfig>()
                dto.toAsyncMockConfig(servers)
            } catch (throwable: Throwable) {
                val message = "Failed to parse async mock configuration for spec '${specFile.path}' from the Ralraro configuration. ${throwable.message}"
                consoleLogWithTag(message)
                throw ContractException(message)
            }
        }

        /**
         * Unlike the File overload, failures here propagate unwrapped, and servers come from
         * resolve, which also receives the spec.
         */
        fun from(
            ralraroConfig: RalraroConfig,
            specification: AsyncSpec,
        ): AsyncMockConfig {
            val stubConfig = ralraroConfig.stubConfigFor(specification.specFile, SpecType.ASYNCAPI)
            val raw = stubConfig?.resolvedConfig().orEmpty()
            val dto = readConfigDTO(raw).getOrThrow()
            val servers = AsyncServerConfigResolver.resolve(stubConfig, ralraroConfig.version, specification)

            return dto.toAsyncMockConfig(servers)
        }

        /**
         * Returns a new map with only `servers` and `inMemoryBroker` replaced; unparseable data
         * falls back to an empty DTO. For port 9092 and protocol "kafka", `servers` starts with
         * host "localhost:9092", protocol "kafka".
         */
        fun updateWithPort(data: Map<String, Any?>, port: Int, protocol: String): Map<String, Any?> {
            val currentConfig = readConfigDTO(data).getOrNull() ?: AsyncMockConfigDTO()

            return data +
                mapOf(
                    SERVERS_CONFIG_KEY to updatedServers(data, currentConfig, port, protocol),
                    IN_MEMORY_BROKER_CONFIG_KEY to updatedInMemoryBroker(data, port),
                )
        }

        private fun updatedServers(
            data: Map<String, Any?>,
            config: AsyncMockConfigDTO,
            port: Int,
            protocol: String,
        ): List<Any?> {
            // Case-insensitive match; the first such server supplies broker type, admin props and
            // client settings for the new entry.
            val matchingServer = config.servers.filterIsInstance<AsyncClientServerConfig>().firstOrNull { it.protocol.equals(protocol, ignoreCase = true) }

            // Drop raw entries whose parsed server already points at this mock's port
            val updatedServers = (data[SERVERS_CONFIG_KEY] as? List<*>).orEmpty().filterIndexed { index, _ ->
                val server = config.servers.getOrNull(index)
                (server as? AsyncClientServerConfig)?.host != "localhost:$port"
            }

            // The new entry always comes first; distinct drops raw entries equal to it, since maps
            // compare by content.
            return (listOf(updatedServer(matchingServer, port, protocol)) + updatedServers).distinct()
        }

        /**
         * With no matching server, type defaults to IN_MEMORY; adminCredentials is omitted when
         * empty or null, client when null.
         */
        private fun updatedServer(existingServer: AsyncClientServerConfig?, port: Int, protocol: String): Map<String, Any?> {
            return buildMap {
                put("host", "localhost:$port")
                put("protocol", protocol)
                put("type", (existingServer?.brokerType ?: BrokerType.IN_MEMORY).value)
                existingServer?.adminProps?.takeIf { it.isNotEmpty() }?.let {
                    put("adminCredentials", it)
                }
                existingServer?.client?.let { put("client", it) }
            }
        }

        /**
         * A missing or non-map value starts from empty; keys are stringified, then host
         * "localhost" and the port override any existing ones.
         */
        private fun updatedInMemoryBroker(data: Map<String, Any?>, port: Int): Map<String, Any?> {
            return (data[IN_MEMORY_BROKER_CONFIG_KEY] as? Map<*, *>).orEmpty()
                .entries.associate { (key, value) -> "$key" to value }.plus("host" to "localhost").plus("port" to port)
        }

        /**
         * Conversion errors are captured as a failed Result rather than thrown.
         */
        internal fun readConfigDTO(data: Map<String, Any?>): Result<AsyncMockConfigDTO> {
            return runCatching {
                mapper.convertValue(data, AsyncMockConfigDTO::class.java)
            }
        }

        /**
         * No resolver is consulted; servers are the client entries parsed from the map.
         */
        fun readConfig(data: Map<String, Any?>): Result<AsyncMockConfig> {
            return runCatching {
                val dto = readConfigDTO(data).getOrThrow()
                dto.toAsyncMockConfig(dto.servers.filterIsInstance<AsyncClientServerConfig>())
            }
        }
    }
}
