package io.ralraro.studio.internal.core.studio.events.config.readiness

import io.ralraro.studio.internal.core.studio.config.AsyncApiMockServer
import io.ralraro.studio.internal.core.studio.config.MockLifecycleManager
import io.ralraro.studio.internal.core.studio.config.StudioApiConfig
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * A mock is ready once its manager reports it running and, when it listens on a known port (an
 * HTTP mock, or an AsyncAPI mock with an in-memory broker), that port accepts a connection on the
 * loopback address.
 */
class DefaultReadinessFactory(
    private val manager: MockLifecycleManager,
    private val timeoutMs: Long = 30_000,
    private val pollMs: Long = 250,
) : ReadinessFactory {
    override fun create(config: StudioApiConfig): ReadinessCheck = ReadinessCheck { cfg, result ->
        manager.awaitServerReady(result.eventId, timeoutMs, pollMs).mapCatching {
            val port = listeningPort(cfg, result) ?: return@mapCatching
            awaitPort(port)
        }
    }

    private fun listeningPort(config: StudioApiConfig, result: MockStartResult): Int? {
        if (config is AsyncApiMockServer && !config.isLoggingEnabled()) return null
        return (result.port.takeIf { it > 0 } ?: config.port.takeIf { it > 0 })
    }

    private suspend fun awaitPort(port: Int) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val open = withContext(Dispatchers.IO) {
                runCatching {
                    Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), pollMs.toInt()) }
                }.isSuccess
            }
            if (open) return
            if (System.currentTimeMillis() >= deadline) throw IllegalStateException("Port $port did not accept connections within $timeoutMs ms")
            delay(pollMs)
        }
    }
}
