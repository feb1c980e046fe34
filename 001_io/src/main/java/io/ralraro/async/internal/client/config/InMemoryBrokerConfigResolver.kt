/*
 * Builds the list of in-memory broker settings from async mock configs and optional command-line
 * overrides. resolve flattens every config through brokerConfigsFrom. Explicit IN_MEMORY servers
 * go through fromServer, and a legacy inMemoryBroker block goes through fallbackBrokerConfig.
 * Duplicate endpoints are then removed. If nothing remains, one last fallback is built from CLI
 * values alone, and it needs a port to exist.
 */
package io.ralraro.async.internal.client.config

import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.core.pattern.ContractException
import java.io.File
import java.net.URI

object InMemoryBrokerConfigResolver {
    fun resolve(
        configs: List<AsyncMockConfig>,
        cliHost: String? = null,
        cliPort: Int? = null,
        cliLogDir: String? = null,
        defaultLogDir: String? = null,
    ): List<InMemoryBrokerConfig> {
        val configured = configs.flatMap { brokerConfigsFrom(it, cliHost, cliPort, cliLogDir, defaultLogDir) }
        // distinctBy keeps the first entry per key, so KAFKA/Localhost/9092 and
        // kafka/localhost/9092 collapse into one.
        val deduplicated = configured.distinctBy(::brokerEndpoint)

        if (deduplicated.isNotEmpty()) return deduplicated

        // The fallback protocol comes from the first config that has any server, and defaults to
        // Kafka.
        val protocol = configs.firstNotNullOfOrNull { it.servers.firstOrNull()?.protocol }
            ?: AsyncProtocol.KAFKA_PROTOCOL.value

        // This yields an empty list when no CLI port was given.
        return listOfNotNull(fallbackBrokerConfig(protocol, null, cliPort, cliHost, cliLogDir, defaultLogDir))
    }

    private fun brokerEndpoint(config: InMemoryBrokerConfig): Triple<String, String, Int> {
        return Triple(config.protocol.lowercase(), config.host.lowercase(), config.port)
    }

    private fun brokerConfigsFrom(
        config: AsyncMockConfig,
        cliHost: String?,
        cliPort: Int?,
        cliLogDir: String?,
        defaultLogDir: String?,
    ): List<InMemoryBrokerConfig> {
        val inMemoryServers = config.servers.filter { it.type == BrokerType.IN_MEMORY }
        // Explicit IN_MEMORY servers take precedence, so the legacy inMemoryBroker block is
        // ignored whenever any exist.
        if (inMemoryServers.isNotEmpty()) {
            return inMemoryServers.map { fromServer(it, cliLogDir, defaultLogDir) }
        }

        if (config.inMemoryBroker == null) return emptyList()

        val protocol = config.servers.firstOrNull()?.protocol ?: AsyncProtocol.KAFKA_PROTOCOL.value
        return listOfNotNull(fallbackBrokerConfig(protocol, config.inMemoryBroker, cliPort, cliHost, cliLogDir, defaultLogDir))
    }

    private fun fallbackBrokerConfig(
        protocol: String,
        legacyBroker: InMemoryBrokerMockConfig?,
        cliPort: Int?,
        cliHost: String?,
        cliLogDir: String?,
        defaultLogDir: String?,
    ): InMemoryBrokerConfig? {
        // Legacy values beat CLI values for port and host, and with neither port set no broker is
        // produced.
        val port = legacyBroker?.port ?: cliPort ?: return null
        val host = legacyBroker?.host ?: cliHost ?: "localhost"
        // Here cliLogDir is used as-is, while fromServer scopes it per endpoint.
        val logDir = cliLogDir ?: legacyBroker?.logDir ?: defaultLogDir?.let { scopedLogDir(it, protocol, host, port) }
            ?: "./$protocol-logs"
        return InMemoryBrokerConfig(protocol = protocol, host = host, port = port, logDir = logDir)
    }

    private fun fromServer(
        server: AsyncClientServerConfig,
        cliLogDir: String?,
        defaultLogDir: String?,
    ): InMemoryBrokerConfig {
        val (host, port) = parseHostAndPort(server.host)
        val protocol = server.protocol
        // For example, cliLogDir "/tmp", protocol kafka, host "my_host" and port 9092 give
        // "/tmp/kafka-my-host-9092-logs".
        val logDir = cliLogDir?.let { scopedLogDir(it, server.protocol, host, port) }
            ?: defaultLogDir?.let { scopedLogDir(it, server.protocol, host, port) }
            ?: "./${server.protocol}-${safePathSegment(host)}-$port-logs"
        return InMemoryBrokerConfig(protocol, host, port, logDir)
    }

    private fun scopedLogDir(baseDir: String, protocol: String, host: String, port: Int): String {
        val scopedName = "$protocol-${safePathSegment(host)}-$port-logs"
        return File(baseDir, scopedName).path
    }

    private fun safePathSegment(value: String): String {
        // Every character other than an ASCII letter, digit, dot or hyphen becomes a hyphen.
        return value.replace(Regex("[^A-Za-z0-9.-]"), "-")
    }

    private fun parseHostAndPort(value: String): Pair<String, Int> {
        // A placeholder scheme lets URI parse a bare "host:port", and a parse failure becomes
        // null.
        val uri = runCatching { URI(if (value.contains("://")) value else "broker://$value") }.getOrNull()
        // This rejects an unparsable value, a missing host, or a port that is absent (-1) or
        // outside 1..65535.
        if (uri?.host.isNullOrBlank() || uri?.port !in 1..65535)
            throw ContractException("Invalid in-memory broker host '$value'. Expected '<host>:<port>'.")
        return uri?.host.orEmpty() to uri?.port!!
    }
}
