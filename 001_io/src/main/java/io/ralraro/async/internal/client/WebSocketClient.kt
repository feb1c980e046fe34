/*
 * Sends and receives messages over WebSocket through one Ktor CIO client. Outgoing messages go
 * through open, which uses sendToChannel to open a short-lived connection to the URL built by
 * resolveUrl, send one frame, close it, and wrap the outcome in an AsyncResult. For incoming
 * messages, launch starts one thread per call that runs runSubscriber and then subscribeChannel,
 * which registers the live session in sessions and passes each text or binary frame to the
 * handler. A latch lets launch wait until that connection is open or has failed. close ends the
 * sessions, interrupts and joins the subscriber threads, then closes the HTTP client and cancels
 * scope.
 */
package io.ralraro.async.internal.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.AsyncProtocol.WS_PROTOCOL
import io.ralraro.async.constants.newLine
import io.ralraro.async.internal.client.config.AsyncClientServerConfig
import io.ralraro.async.internal.execution.AsyncResult
import io.ralraro.async.internal.execution.MessageResult
import io.ralraro.async.internal.execution.operation.Operation
import io.ralraro.async.internal.execution.operation.OperationExchange
import io.ralraro.async.internal.messages.MessageValue
import io.ralraro.async.internal.report.TimeoutConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.StringValue
import io.ralraro.enterprise.log.EnterpriseConsoleLogKind
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.joda.time.Instant

class WebSocketClient(
    url: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val logTraffic: Boolean = true,
    private val channelSettings: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    override val clientServerConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = WS_PROTOCOL
): AsyncClient {
    override val executionContext: TimeoutConfig
        get() = channelSettings

    private val serverUrl: String = if (url.isNotBlank()) {
        url.toWebSocketUrl()
    } else {
        "ws://localhost:8080"
    }

    /**
     * Built once at construction, so the adminProps values read by the two configure methods are
     * fixed for the life of this client.
     */
    private val httpClient = HttpClient(CIO) {
        install(WebSockets) {
            configureWebSockets(this)
        }
        engine {
            configureEngine(this)
        }
    }

    /**
     * Every access in launch and close is inside synchronized(subscriberThreads), because launch
     * may run on several threads.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    /**
     * Keyed by channel name, so a second subscriber to the same channel replaces the earlier
     * entry, and close only reaches the sessions still registered here.
     */
    private val sessions = ConcurrentHashMap<String, DefaultClientWebSocketSession>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        debugLogWithTag("WebSocket Client initialized with endpoint: $serverUrl", executionMode)
    }

    private fun String.toWebSocketUrl(): String {
        return when {
            startsWith("ws://") || startsWith("wss://") -> this
            startsWith("http://") -> replace("http://", "ws://")
            startsWith("https://") -> replace("https://", "wss://")
            else -> "ws://$this"
        }
    }

    private fun logServerUrl() {
        consoleLogWithTag("Using WebSocket server at: $serverUrl", executionMode)
    }

    private fun configureWebSockets(config: WebSockets.Config) {
        // Values must be Strings that parse as Long; a missing, non-String or unparsable entry
        // falls back to 20000 ms.
        val pingInterval = (clientServerConfig.adminProps["ping.interval"] as? String)?.toLongOrNull() ?: 20000L
        config.pingInterval = pingInterval

        // The Long.MAX_VALUE default leaves frame size effectively unbounded unless max.frame.size
        // is set.
        val maxFrameSize = (clientServerConfig.adminProps["max.frame.size"] as? String)?.toLongOrNull() ?: Long.MAX_VALUE
        config.maxFrameSize = maxFrameSize
    }

    private fun configureEngine(config: CIOEngineConfig) {
        // Same String-to-Long parsing with a 60000 ms fallback.
        val requestTimeout = (clientServerConfig.adminProps["request.timeout"] as? String)?.toLongOrNull() ?: 60000L
        config.requestTimeout = requestTimeout
    }

    override fun open(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
        val startTime = Instant.now()
        // A caller-supplied message is sent as is; only when it is null is one generated from the
        // operation's pattern via resolver.
        val outgoingMessage = message ?: operation.generateMessage(resolver)

        if (logTraffic) {
            consoleLogWithTag("Sending a message to WebSocket channel '${operation.topic}':\n${outgoingMessage.describe()}", executionMode, EnterpriseConsoleLogKind.AsyncTraffic)
        }

        // sendToChannel blocks until connect, send and close finish, so duration measures the
        // whole round trip; any exception it throws becomes a Failure result instead of
        // propagating.
        return try {
            logServerUrl()
            sendToChannel(operation.topic, outgoingMessage)

            AsyncResult(
                MessageResult.create(
                    outgoingMessage,
                    Result.Success(),
                    WS_PROTOCOL,
                    operation.messagePattern
                ),
                duration = Instant.now().millis - startTime.millis,
                operationExchange = exchange,
            )
        } catch (e: Exception) {
            // Unlike the success branch, the failure result is created without
            // operation.messagePattern.
            val errorMessage = e.message ?: "Some error occurred while sending the message"

            AsyncResult(
                MessageResult.create(
                    outgoingMessage,
                    Result.Failure(errorMessage),
                    WS_PROTOCOL
                ),
                duration = Instant.now().millis - startTime.millis,
                operationExchange = exchange,
            )
        }
    }

    /**
     * Blocks the caller for up to 10 seconds waiting for the connection, plus the configured extra
     * wait, before returning the running thread.
     */
    override fun launch(label: String, mode: ExecutionMode, channel: String, handler: (MessageValue) -> Unit): Thread {
        consoleLogWithTag("Subscribing to the WebSocket channel: '${channel}'...", mode)

        // Counted down once the session opens or on any failure path in subscribeChannel and
        // runSubscriber, so a refused connection releases launch early instead of after the full
        // timeout.
        val subscriberReadyLatch = CountDownLatch(1)

        val subscriberThread = Thread {
            runSubscriber(channel, handler, subscriberReadyLatch, mode)
        }

        subscriberThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, exception ->
            handleUncaughtException(mode, thread, exception)
        }

        subscriberThread.start()

        // The boolean result of await is ignored, so after a timeout launch continues as if the
        // subscriber were ready.
        subscriberReadyLatch.await(10, TimeUnit.SECONDS)
        Thread.sleep(executionContext.timeToWaitForSubscriberToBeReady)

        // The thread is recorded only after both waits, so a close running during those waits will
        // not see or join it.
        synchronized(subscriberThreads) {
            subscriberThreads.add(subscriberThread)
        }

        return subscriberThread
    }

    override fun close() {
        synchronized(subscriberThreads) {
            // With nothing subscribed, only the client and scope are released; runCatching
            // swallows any failure there.
            if (subscriberThreads.isEmpty() && sessions.isEmpty()) {
                runCatching {
                    httpClient.close()
                    scope.cancel()
                }
                return
            }

            debugLogWithTag("Shutting down ${subscriberThreads.size} WebSocket subscriber thread(s)...", executionMode)

            // Closing the sessions first makes each subscriber's incoming loop end, letting the
            // threads exit before they are joined; each close is wrapped so one failure does not
            // skip the rest.
            runBlocking {
                sessions.values.forEach { session ->
                    runCatching { session.close(CloseReason(CloseReason.Codes.NORMAL, "Client shutdown")) }
                }
                sessions.clear()
            }

            // All threads are interrupted before any join, so they wind down in parallel; each
            // join still waits up to 2000 ms, so shutdown can take about 2 s per stuck thread.
            subscriberThreads.forEach { t -> runCatching { t.interrupt() } }
            subscriberThreads.forEach { t ->
                runCatching {
                    t.join(2000)
                    if (t.isAlive) debugLogWithTag("Warning: WebSocket subscriber thread ${t.name} did not terminate gracefully", executionMode)
                }
            }
            subscriberThreads.clear()

            debugLogWithTag("WebSocket subscriber threads shutdown complete", executionMode)

            runCatching {
                httpClient.close()
                scope.cancel()
                debugLogWithTag("WebSocket client closed", executionMode)
            }
        }
    }

    /**
     * Opens a fresh connection for every message instead of reusing a subscriber session.
     */
    private fun sendToChannel(channel: String, message: MessageValue) {
        runBlocking {
            try {
                val fullUrl = resolveUrl(channel)
                httpClient.webSocket(fullUrl) {
                    // StringValue goes as a text frame, BinaryValue as one final binary frame, and
                    // any other payload as the text of its toStringLiteral.
                    when (val payload = message.payload) {
                        is StringValue -> send(Frame.Text(payload.string))
                        is io.ralraro.core.value.BinaryValue -> send(Frame.Binary(true, payload.byteArray))
                        else -> send(Frame.Text(payload.toStringLiteral()))
                    }
                    consoleLogWithTag("Message sent successfully to WebSocket channel '$channel'", executionMode)
                    close(CloseReason(CloseReason.Codes.NORMAL, "Message sent"))
                }
            } catch (e: Exception) {
                val errorMsg = "Failed to send message to WebSocket channel '$channel': ${e.message}"
                consoleLogWithTag(errorMsg, executionMode)
                // The wrapped ContractException is what open catches and turns into a Failure
                // result.
                throw ContractException(errorMsg.withTag(executionMode))
            }
        }
    }

    private fun subscribeChannel(channel: String, handler: (MessageValue) -> Unit, latch: CountDownLatch) {
        runBlocking {
            try {
                val fullUrl = resolveUrl(channel)
                httpClient.webSocket(fullUrl) {
                    // The session is stored before the latch is released, so once launch resumes,
                    // close can already find and close it.
                    sessions[channel] = this

                    latch.countDown()
                    consoleLogWithTag("Subscriber started listening to '$channel'", executionMode)

                    try {
                        // The loop ends when the peer sends a Close frame or the incoming channel
                        // closes, for example after close() shuts the session.
                        for (frame in incoming) {
                            when (frame) {
                                is Frame.Text -> {
                                    val text = frame.readText()
                                    val message = MessageValue.factory.create(channel, emptyMap(), StringValue(text))
                                    handler(message)
                                }
                                is Frame.Binary -> {
                                    val data = frame.readBytes()
                                    val message = MessageValue.factory.create(channel, emptyMap(), BinaryValue(data))
                                    handler(message)
                                }
                                is Frame.Close -> {
                                    debugLogWithTag("WebSocket connection closed for '$channel'", executionMode)
                                    break
                                }
                                else -> {
                                    debugLogWithTag("Received frame type: ${frame.frameType}", executionMode)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Interruption and cancellation are the normal shutdown path, so only
                        // other errors are logged.
                        if (e !is InterruptedException && e !is kotlinx.coroutines.CancellationException) {
                            consoleLogWithTag("Error in WebSocket subscription for '$channel': ${e.message}", executionMode)
                        }
                    } finally {
                        // The two-argument remove deletes the entry only if it still holds this
                        // session, so a newer subscriber on the same channel stays registered.
                        sessions.remove(channel, this)
                    }
                }
            } catch (e: Exception) {
                // Releases launch when the connection itself fails, before the error is rethrown
                // to runSubscriber.
                latch.countDown()
                val errorMsg = "Error subscribing to WebSocket channel '$channel': ${e.message}"
                consoleLogWithTag(errorMsg, executionMode)
                throw ContractException(errorMsg.withTag(executionMode))
            }
        }
    }

    private fun String.toPathSuffix(): String {
        return if (startsWith("/")) this else "/$this"
    }

    private fun resolveUrl(path: String): String {
        val uri = URI(serverUrl)
        val basePath = uri.path?.trimEnd('/') ?: ""
        val pathSuffix = path.toPathSuffix()
        val dest = StringBuilder()

        dest.append(uri.scheme ?: "ws")
        dest.append("://")
        dest.append(uri.host)

        // URI reports -1 when no port is given, so the colon and port are then left out.
        if (uri.port > 0) {
            dest.append(":")
            dest.append(uri.port)
        }

        dest.append(basePath)
        dest.append(pathSuffix)

        if (!uri.query.isNullOrBlank()) {
            dest.append("?")
            dest.append(uri.query)
        }

        return dest.toString()
    }

    /**
     * Runs on the subscriber thread, and every catch path counts the latch down so launch is never
     * left waiting on a thread that has already failed.
     */
    private fun runSubscriber(channel: String, handler: (MessageValue) -> Unit, latch: CountDownLatch, mode: ExecutionMode) {
        try {
            subscribeChannel(channel, handler, latch)
        } catch (e: InterruptedException) {
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
            latch.countDown()
        } catch (e: Throwable) {
            // A wrapped InterruptedException, such as one inside the ContractException from
            // subscribeChannel, is treated as a quiet shutdown, not as a subscription failure.
            if (e.cause is InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", mode)
                latch.countDown()
                return
            } else {
                consoleLogWithTag("Failed to subscribe to the channel '$channel':$newLine${e.message}", mode)
                consoleLogWithTag("Ensure that WebSocket server is running and accessible.", mode)
            }
            latch.countDown()
            debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", mode)
        }
    }

    private fun handleUncaughtException(mode: ExecutionMode, thread: Thread, e: Throwable) {
        consoleLogWithTag("Uncaught exception in subscriber thread '${thread.name}': ${e.message}", mode)
    }
}
