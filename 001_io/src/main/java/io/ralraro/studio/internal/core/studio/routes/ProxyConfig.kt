package io.ralraro.studio.internal.core.studio.routes

import io.ralraro.studio.internal.core.studio.util.findFreePort
import java.io.File
import java.net.URI

/**
 * A Studio proxy: it listens on [host]:[port] and forwards to [targetBaseURL]; the exchanges are
 * written as examples into [writer] (the recordings' examples folder).
 */
data class ProxyConfig(
    val host: String,
    val port: Int,
    val targetBaseURL: String,
    val writer: File,
    val timeout: Long? = null,
    val certDir: String? = null,
) {
    companion object {
        private const val DEFAULT_HOST = "127.0.0.1"

        /**
         * The proxy of a start request ("port", "targetBaseURL", optional "host", "timeout" in
         * milliseconds, "certDir"); its recordings go under [projectDir]. Fails on a missing or
         * malformed field.
         */
        fun fromMap(payload: Map<String, String>, projectDir: File, portRange: String?): Result<ProxyConfig> = runCatching {
            // A missing or zero port picks a free one (within [portRange] when one is set).
            val port = when (val given = payload["port"]?.trim().orEmpty()) {
                "", "0" -> findFreePort(portRange)
                else -> given.toIntOrNull()?.takeIf { it in 1..65535 } ?: throw IllegalArgumentException("Invalid proxy port: $given")
            }
            val target = payload["targetBaseURL"]?.trim().orEmpty()
            val uri = runCatching { URI(target) }.getOrNull()
            if (uri?.scheme !in setOf("http", "https") || uri?.host.isNullOrBlank()) {
                throw IllegalArgumentException("A valid target base URL (http or https) is required")
            }
            val timeout = payload["timeout"]?.takeIf { it.isNotBlank() }?.let {
                it.trim().toLongOrNull() ?: throw IllegalArgumentException("Timeout must be a number of milliseconds")
            }
            ProxyConfig(
                host = payload["host"]?.takeIf { it.isNotBlank() } ?: DEFAULT_HOST,
                port = port,
                targetBaseURL = target.trimEnd('/'),
                writer = projectDir.resolve("proxy_recordings_examples"),
                timeout = timeout,
                certDir = payload["certDir"]?.takeIf { it.isNotBlank() },
            )
        }
    }
}

/** Checks ports against the "from-to" range mocks and proxies started from Studio must use. */
object PortValidator {
    fun isPortOutOfRange(port: Int, portRange: String?): Boolean = MockServerRoutes.isPortOutOfRange(port, portRange)
}
