/*
 * Parses a server URI into protocol, host and port, and renders it back either as an HTTP(S) URL
 * or as a broker connection string. parse picks the protocol by scheme prefix. A missing or
 * non-numeric port becomes 0, and port 0 is left out when rendering.
 */
package io.ralraro.arazzo.internal.async

data class ExtractedServer(
    val protocol: ApiProtocol,
    val host: String,
    val port: Int = 0
) {
    fun toStandardUrl(): String {
        return when (protocol) {
            ApiProtocol.HTTP -> "http://$host${if (port > 0) ":$port" else ""}"
            ApiProtocol.HTTPS -> "https://$host${if (port > 0) ":$port" else ""}"
            else -> throw UnsupportedOperationException("No standard URL for protocol $protocol")
        }
    }

    fun toConnectionString(): String {
        return when (protocol) {
            // Kafka gets a bare host:port with no scheme.
            ApiProtocol.KAFKA -> "$host${if (port > 0) ":$port" else ""}"
            ApiProtocol.GOOGLE_PUB_SUB -> "pubsub://$host${if (port > 0) ":$port" else ""}"
            else -> toStandardUrl()
        }
    }

    companion object {
        fun parse(uri: String): ExtractedServer {
            return when {
                uri.startsWith("http://") -> buildServer(uri, ApiProtocol.HTTP, "http://")
                uri.startsWith("https://") -> buildServer(uri, ApiProtocol.HTTPS, "https://")
                uri.startsWith("pubsub://") -> buildServer(uri, ApiProtocol.GOOGLE_PUB_SUB, "pubsub://")
                else -> buildServer(uri, ApiProtocol.KAFKA, "kafka://")
            }
        }

        private fun buildServer(uri: String, protocol: ApiProtocol, prefix: String): ExtractedServer {
            // Only the first two colon-separated parts are read, and the second must parse whole
            // as an integer to count as the port.
            val hostPort = uri.removePrefix(prefix).split(":")
            return ExtractedServer(
                protocol = protocol,
                host = hostPort[0],
                port = hostPort.getOrNull(1)?.toIntOrNull() ?: 0
            )
        }
    }
}
