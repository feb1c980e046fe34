/*
 * Embeds a Netty-backed Ktor HTTP server that lets outside callers control and query an AsyncMock
 * while it runs. The engine is built when the object is constructed, but it only listens after
 * start(). Its module installs Jackson content negotiation and the routes. Each route hands the
 * call to one handler. The snapshot, verify and stop handlers delegate to the mock and turn its
 * results or exceptions into HTTP statuses. The stop handler ends the whole process shortly after
 * replying.
 */
package io.ralraro.async.mock.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.serialization.jackson.jackson
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine
import io.ralraro.async.constants.read
import io.ralraro.async.mock.AsyncMock
import io.ralraro.core.utilities.exceptionCauseMessage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AsyncMockAPIServer (
    private val mock: AsyncMock,
    private val port: Int = apiServerPort()
) {
    companion object {
        const val DEFAULT_API_SERVER_PORT = 9999
        private const val DEPRECATION_DATE = "2026-07-01"
        private const val API_SERVER_PORT_ENV_VAR = "API_SERVER_PORT"
        private const val EXAMPLE_IDS_PARAM = "exampleIds"
        private const val CHANNELS_PARAM = "channels"

        /**
         * Reads the port from the environment variable and parses it as an Int. Any throwable from
         * reading or parsing falls back to 9999, so a value of "abc" yields 9999.
         */
        fun apiServerPort(): Int {
            return try {
                API_SERVER_PORT_ENV_VAR.read().toInt()
            } catch (e: Throwable) {
                DEFAULT_API_SERVER_PORT
            }
        }

        private fun noOp() {
        }
    }

    private val executionMode = ExecutionMode.MOCK
    /**
     * The module lambda receives the Application, so content negotiation and routing are set up
     * for this engine only.
     */
    private val engine = embeddedServer(factory = Netty, port = port, module = { configureApplication(this) })

    fun start() {
        consoleLogWithTag("Starting API server on port: $port", executionMode)
        engine.start()
    }

    fun stop() {
        consoleLogWithTag("Stopping API server...", executionMode)
        engine.stop()
        consoleLogWithTag("API server stopped.")
    }

    private fun configureApplication(application: Application) {
        application.install(ContentNegotiation, ::configureContentNegotiation)
        application.routing { configureRoutes() }
    }

    private fun Routing.configureRoutes() {
        // Every route body forwards the Ktor call to a handler method, and that handler writes the
        // whole response itself.
        post(path = "/_ralraro/snapshot", body = { snapshot(call) })
        post(path = "/_ralraro/stop", body = { stopAsyncMock(call) })
        get(path = "/_ralraro/verify", body = { verify(call) })
        // Deprecated alias of /_ralraro/stop
        post(path = "/stop", body = {
            notifyAsDeprecatedEndpoint(call, oldPath = "/stop", newPath = "/_ralraro/stop")
            stopAsyncMock(call)
        })
    }

    /**
     * Holds a validated verify request. The key is one of the two accepted parameter names, and
     * the values set is never empty.
     */
    private data class VerifyQuery(val key: String, val values: Set<String>)

    private fun configureContentNegotiation(config: ContentNegotiationConfig) {
        config.jackson()
    }

    /**
     * Any failure from mock.snapshot() is logged with its stack trace and answered with status 500
     * and a fixed message.
     */
    internal suspend fun snapshot(call: ApplicationCall) {
        try {
            mock.snapshot()
            call.respond(HttpStatusCode.OK)
        } catch (t: Throwable) {
            consoleLogWithTag("${exceptionCauseMessage(t)}${newLine}${newLine}${t.stackTraceToString()}", executionMode)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while capturing the snapshot.")
        }
    }

    private suspend fun verify(call: ApplicationCall) {
        // A null result means a 400 response was already sent. The when needs no else branch
        // because validation admits only the two keys handled here.
        val query = call.validateVerifyQueryParameters() ?: return
        when (query.key) {
            EXAMPLE_IDS_PARAM -> call.respondWithExampleCounts(query.values)
            CHANNELS_PARAM -> call.respondWithChannelCounts(query.values)
        }
    }

    private suspend fun ApplicationCall.validateVerifyQueryParameters(): VerifyQuery? {
        val queryParameters = request.queryParameters

        // Entries are grouped by parameter name. For example, ?exampleIds=a&exampleIds=b counts as
        // one entry, while ?exampleIds=a&channels=b counts as two and is rejected.
        if (queryParameters.entries().size != 1) {
            response.status(HttpStatusCode.BadRequest)
            respond("Expected only a single query parameter but got ${queryParameters.names().joinToString(",")}")
            return null
        }

        val queryParameter = queryParameters.entries().first()

        if (!setOf(EXAMPLE_IDS_PARAM, CHANNELS_PARAM).contains(queryParameter.key)) {
            response.status(HttpStatusCode.BadRequest)
            respond("Expected query parameter named 'exampleIds' or 'channels' but got '${queryParameter.key}'")
            return null
        }

        // Only the first value of a repeated parameter is used. That value is split on commas,
        // trimmed, stripped of blanks and deduplicated, so "a, b,,a" becomes {a, b}.
        val values = (queryParameter.value.firstOrNull() ?: "")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

        // Reached for inputs such as ?channels= or ?channels=" , ", where no usable value remains.
        if (values.isEmpty()) {
            response.status(HttpStatusCode.BadRequest)
            respond("Expected query parameter named '${queryParameter.key}'")
            return null
        }

        return VerifyQuery(queryParameter.key, values)
    }

    private suspend fun ApplicationCall.respondWithExampleCounts(exampleIds: Set<String>) {
        // Counts the mock's records per exampleId and ignores records with a null id. Requested
        // ids that have no records report 0. For example, records with ids [a, a, b] and a request
        // for {a, c} produce {a: 2, c: 0}, which Jackson serialises as a JSON object.
        val exampleIdCounts = mock.ctrfTestResultRecords()
            .mapNotNull { it.exampleId }
            .groupBy { it }
            .mapValues { it.value.size }
        val exampleIdResults = exampleIds.associateWith { exampleIdCounts[it] ?: 0 }

        response.status(HttpStatusCode.OK)
        respond(exampleIdResults)
    }

    private suspend fun ApplicationCall.respondWithChannelCounts(channels: Set<String>) {
        try {
            // A NoSuchElementException from the mock becomes a 404 carrying its message. Any other
            // throwable is logged and answered with 500.
            val channelCounts = mock.channelCounts(channels.toList())
            response.status(HttpStatusCode.OK)
            respond(channelCounts)
        } catch (e: NoSuchElementException) {
            response.status(HttpStatusCode.NotFound)
            respond(e.message ?: "No active expectation found")
        } catch (e: Throwable) {
            consoleLogWithTag("${exceptionCauseMessage(e)}${newLine}${newLine}${e.stackTraceToString()}", executionMode)
            response.status(HttpStatusCode.InternalServerError)
            respond("An error occurred while verifying channel counts")
        }
    }

    /**
     * Reports are dumped before the reply is written. The launched coroutine waits 500 ms after
     * responding, which gives the in-flight reply time to go out. It then stops the mock with
     * false and calls System.exit(0), which terminates the JVM.
     */
    internal suspend fun stopAsyncMock(call: ApplicationCall) {
        mock.dumpReports()
        call.respond("Async mock server is stopping...")
        consoleLogWithTag("Received stop request. Stopping the async mock server...", executionMode)
        GlobalScope.launch {
            delay(500)
            mock.stop(false)
            System.exit(0)
        }
    }

    private fun notifyAsDeprecatedEndpoint(call: ApplicationCall, oldPath: String, newPath: String) {
        val message = "The endpoint '$oldPath' is deprecated and will be removed on $DEPRECATION_DATE. Please use '$newPath' instead."
        consoleLogWithTag("DEPRECATION NOTICE: $message", executionMode)
        // Header-append failures are swallowed. The deprecation notice has already been logged,
        // and the actual stop still proceeds.
        runCatching {
            call.response.headers.append("Warning", "299 - Deprecated - $message")
            call.response.headers.append("Deprecation", DEPRECATION_DATE)
        }
    }
}
