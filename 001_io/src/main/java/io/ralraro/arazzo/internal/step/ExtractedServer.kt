/*
 * Holds a server endpoint as protocol, host and port, with port 0 meaning none was given, and
 * parses one from a scheme-prefixed string. The companion's parse chooses the protocol by prefix.
 * It validates gRPC strictly through java.net.URI and splits every other form on colons. toUrl,
 * toAuthority and effectivePort then render the endpoint or fill in a per-protocol default port.
 */
package io.ralraro.arazzo.internal.step

import io.ralraro.core.pattern.ContractException
import java.net.URI

data class ExtractedServer(
    val protocol: StepProtocol,
    val host: String,
    val port: Int = 0
) {
    /**
     * HTTP and HTTPS omit a non-positive port. gRPC always includes it, since parseGrpc only
     * accepts 1..65535; Kafka and Pub/Sub throw.
     */
    fun toUrl(): String = when (protocol) {
        StepProtocol.HTTP -> "http://$host${if (port > 0) ":$port" else ""}"
        StepProtocol.HTTPS -> "https://$host${if (port > 0) ":$port" else ""}"
        StepProtocol.GRPC -> "grpc://$host:$port"
        else -> throw UnsupportedOperationException("No standard URL for protocol $protocol")
    }

    fun toAuthority(): String = when (protocol) {
        StepProtocol.HTTP, StepProtocol.HTTPS -> toUrl()
        StepProtocol.KAFKA -> "$host${if (port > 0) ":$port" else ""}"
        StepProtocol.GRPC -> "$host:$port"
        StepProtocol.GOOGLE_PUB_SUB -> "pubsub://$host${if (port > 0) ":$port" else ""}"
    }

    /**
     * A zero or negative port falls back to the protocol default: ExtractedServer(HTTPS, "api")
     * yields 443.
     */
    fun effectivePort(): Int = when {
        port > 0 -> port
        else -> when (protocol) {
            StepProtocol.HTTP -> 80
            StepProtocol.HTTPS -> 443
            StepProtocol.GRPC -> 50051
            StepProtocol.KAFKA -> 9092
            StepProtocol.GOOGLE_PUB_SUB -> 8085
        }
    }

    /**
     * The companion is itself named Parser: parser returns the companion, and from simply
     * delegates to parse.
     */
    companion object Parser {
        val parser: Parser get() = this

        fun from(input: String): ExtractedServer = parse(input)

        fun parse(input: String): ExtractedServer = when {
            input.startsWith("http://") -> parseWithPrefix(input, StepProtocol.HTTP, "http://")
            input.startsWith("https://") -> parseWithPrefix(input, StepProtocol.HTTPS, "https://")
            input.startsWith("grpc://") -> parseGrpc(input)
            input.startsWith("pubsub://") -> parseWithPrefix(input, StepProtocol.GOOGLE_PUB_SUB, "pubsub://")
            else -> parseWithPrefix(input, StepProtocol.KAFKA, "kafka://")
        }

        private fun parseGrpc(input: String): ExtractedServer {
            // A constructor failure becomes null and then a ContractException. A missing port (URI
            // reports -1) or any path such as "/svc" is also rejected.
            val uri = runCatching { URI(input) }.getOrNull()
            val validGrpc = uri != null &&
                uri.scheme == "grpc" &&
                !uri.host.isNullOrBlank() &&
                uri.port in 1..65535 &&
                uri.rawPath.orEmpty().isEmpty()
            if (!validGrpc) throw ContractException("Invalid gRPC endpoint '$input'; expected grpc://host:port")
            return ExtractedServer(StepProtocol.GRPC, uri.host, uri.port)
        }

        private fun parseWithPrefix(input: String, protocol: StepProtocol, prefix: String): ExtractedServer {
            val withoutPrefix = input.removePrefix(prefix)
            // A missing or non-numeric port part gives 0, so "h:abc" yields host "h", port 0.
            // Parts after the second are ignored.
            val parts = withoutPrefix.split(":")
            val host = parts[0]
            val port = if (parts.size > 1) parts[1].toIntOrNull() ?: 0 else 0
            return ExtractedServer(protocol, host, port)
        }
    }
}

typealias ServerUrl = ExtractedServer
