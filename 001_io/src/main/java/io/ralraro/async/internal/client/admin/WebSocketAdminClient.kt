/*
 * Implements AdminClient over WebSockets with a Ktor CIO HTTP client. The endpoint is turned into
 * a ws or wss URL once, at construction. The shared httpClient is tuned from config.adminProps and
 * is used by declareTopics, which checks each channel by opening a connection and closing it at
 * once. Message counts cannot be fetched, so an empty map is returned. close shuts the client down
 * on a separate thread and waits at most five seconds.
 */
package io.ralraro.async.internal.client.admin

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class WebSocketAdminClient(
    endpointUrl: String,
    private val executionMode: ExecutionMode,
    override val config: AsyncClientServerConfig
) : AdminClient {
    /**
     * A blank or whitespace-only endpointUrl falls back to the local default; any other value goes
     * through normalizeEndpoint.
     */
    private val endpoint = when {
        endpointUrl.isNotBlank() -> normalizeEndpoint(endpointUrl)
        else -> "ws://localhost:8080"
    }

    /**
     * Built once at construction, so adminProps are read once here; later changes to config do not
     * reach this client.
     */
    private val httpClient = HttpClient(CIO) {
        install(WebSockets) {
            configureWebSockets(this)
        }

        engine {
            configureEngine(this)
        }
    }

    init {
        debugLogWithTag("WebSocket Admin Client initialized with endpoint: $endpoint", executionMode)
    }

    private fun normalizeEndpoint(url: String): String {
        return when {
            !url.startsWith("ws://") && !url.startsWith("wss://") -> {
                when {
                    url.startsWith("http://") -> url.replace("http://", "ws://")
                    url.startsWith("https://") -> url.replace("https://", "wss://")
                    else -> "ws://$url"
                }
            }
            else -> url
        }
    }

    override fun isAvailable(): Boolean {
        return true
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        debugLogWithTag("WebSocket protocol doesn't support message count retrieval via standard client API", executionMode)
        return emptyMap()
    }

    /**
     * partitions and replicationFactor are not used by this implementation.
     */
    override fun declareTopics(topics: List<String>, partitions: Int, replicationFactor: Short) {
        debugLogWithTag("WebSocket channels are created automatically on connection. Channels: ${topics.joinToString(", ")}", executionMode)

        // Channels cannot be created explicitly; each one is only checked by opening and closing a connection
        topics.forEach { channel ->
            runBlocking {
                try {
                    // Each channel gets its own 5000 ms limit. A timeout throws here and is caught
                    // below like any other failure, so one bad channel does not stop the checks of
                    // the rest. Because runBlocking wraps each check, channels are checked one
                    // after another on the calling thread.
                    withTimeout(5000) {
                        val wsUrl = buildWebSocketUrl(channel)
                        httpClient.webSocket(urlString = wsUrl) {
                            close(CloseReason(CloseReason.Codes.NORMAL, "Channel verification"))
                        }
                        debugLogWithTag("Verified WebSocket channel access: $channel", executionMode)
                    }
                } catch (e: Exception) {
                    consoleLogWithTag("Error verifying WebSocket channel '$channel': ${e.message}", executionMode)
                }
            }
        }
    }

    override fun close() {
        try {
            // Closing runs on its own thread so the caller's wait can be bounded by join.
            val closeThread = Thread {
                try {
                    httpClient.close()
                } catch (e: Exception) {
                    debugLogWithTag("Exception during WebSocket HTTP client close: ${e.message}", executionMode)
                }
            }
            closeThread.start()
            closeThread.join(5000)

            // If the thread is still alive after 5000 ms, it is interrupted and close returns
            // without waiting for shutdown to finish.
            if (closeThread.isAlive) {
                closeThread.interrupt()
                debugLogWithTag("WebSocket Admin Client close operation timed out after 5 seconds", executionMode)
            } else {
                debugLogWithTag("WebSocket Admin Client closed", executionMode)
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error closing WebSocket Admin Client: ${e.message}", executionMode)
        }
    }

    private fun buildWebSocketUrl(path: String): String {
        val uri = URI(endpoint)
        val basePath = uri.path?.trimEnd('/') ?: ""
        val providedPath = if (path.startsWith("/")) path else "/$path"

        return buildString {
            append(uri.scheme ?: "ws")
            append("://")
            append(uri.host)
            if (uri.port > 0) {
                append(":")
                append(uri.port)
            }
            append(basePath)
            append(providedPath)
            if (!uri.query.isNullOrBlank()) {
                append("?")
                append(uri.query)
            }
        }
    }

    /**
     * Values must be numeric strings; otherwise the ping interval defaults to 20000 ms and the
     * frame size to Long.MAX_VALUE.
     */
    private fun configureWebSockets(config: WebSockets.Config) {
        config.pingInterval = (this.config.adminProps["ping.interval"] as? String)?.toLongOrNull() ?: 20_000L
        config.maxFrameSize = (this.config.adminProps["max.frame.size"] as? String)?.toLongOrNull() ?: Long.MAX_VALUE
    }

    private fun configureEngine(config: CIOEngineConfig) {
        // The same rule applies here: a missing or unparseable request.timeout gives 60000 ms.
        config.requestTimeout = (this.config.adminProps["request.timeout"] as? String)?.toLongOrNull() ?: 60_000L
    }
}
