// Stand-in for the missing shared library: io.ralraro.proxy Proxy, RequestObserver (written from their callers).
package io.ralraro.proxy

import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.NamedStub
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.openApiFromTraffic
import io.ralraro.mock.MOCK_HTTP_REQUEST
import io.ralraro.mock.MOCK_HTTP_RESPONSE
import io.ralraro.mock.ScenarioStub
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.stub.badRequest
import io.ralraro.stub.ktorHttpRequestToHttpRequest
import io.ralraro.stub.respondToKtorHttpResponse
import io.ralraro.test.HttpClient
import io.swagger.v3.core.util.Yaml
import java.io.Closeable
import java.io.File
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Told of every exchange the proxy forwards. */
fun interface RequestObserver {
    fun onRequestHandled(httpRequest: HttpRequest, httpResponse: HttpResponse)
}

/**
 * A recording HTTP proxy: listens on [host]:[port], forwards each request to [targetBaseURL]
 * (headers that belong to the hop, like Host, are dropped), answers with the target's response,
 * tells the observers, and, when [outputDirectory] (a directory path, [File] or [Path]) is given,
 * writes each exchange there as an example file (`<n>.json` with `http-request`/`http-response`);
 * on [close] it writes the specification inferred from the recorded exchanges beside that directory,
 * named like it (`x_examples` -> `x.yaml`), where a mock of the specification finds the examples.
 * [keyData] and [certDir] (TLS) are accepted and kept; this stand-in serves plain HTTP.
 * With [filterHealthChecks], requests to `/actuator/health` and `/health` are forwarded but not recorded.
 */
class Proxy(
    val host: String,
    val port: Int,
    val targetBaseURL: String,
    val outputDirectory: Any? = null,
    val keyData: Any? = null,
    val timeoutInMilliseconds: Long? = null,
    val certDir: String? = null,
    requestObserver: RequestObserver? = null,
    val filterHealthChecks: Boolean = false,
) : Closeable {
    private val observers = CopyOnWriteArrayList(listOfNotNull(requestObserver))
    private val responders = CopyOnWriteArrayList<(HttpRequest) -> HttpResponse?>()
    private val recorded = CopyOnWriteArrayList<Pair<HttpRequest, HttpResponse>>()
    private val counter = AtomicInteger(0)
    private val client = HttpClient(targetBaseURL, timeoutInMilliseconds ?: 60_000L)

    private val outputDir: File? = when (outputDirectory) {
        null -> null
        is File -> outputDirectory
        is Path -> outputDirectory.toFile()
        else -> File(outputDirectory.toString())
    }

    private val hopHeaders = setOf("host", "content-length", "transfer-encoding", "connection", "keep-alive", "proxy-connection", "upgrade")

    private val server: ApplicationEngine = embeddedServer(Netty, host = host, port = port) {
        intercept(ApplicationCallPipeline.Call) {
            val request = try {
                ktorHttpRequestToHttpRequest(call)
            } catch (e: Exception) {
                respondToKtorHttpResponse(call, badRequest(e.message))
                finish()
                return@intercept
            }
            val forwarded = request.copy(headers = request.headers.filterKeys { it.lowercase() !in hopHeaders })
            // A responder (e.g. a mock of a recorded call) may answer in place of the target.
            val response = responders.firstNotNullOfOrNull { it(forwarded) } ?: client.execute(forwarded)
            if (!(filterHealthChecks && request.path in setOf("/actuator/health", "/health"))) record(forwarded, response)
            respondToKtorHttpResponse(call, response)
            finish()
        }
    }.start(wait = false)

    fun register(observer: RequestObserver) {
        observers.add(observer)
    }

    /** Lets [responder] answer a request in place of the target; it returns null to let the request through. */
    fun addResponder(responder: (HttpRequest) -> HttpResponse?) {
        responders.add(responder)
    }

    /** The exchanges recorded so far, oldest first. */
    fun recordedExchanges(): List<Pair<HttpRequest, HttpResponse>> = recorded.toList()

    private fun record(request: HttpRequest, response: HttpResponse) {
        recorded.add(request to response)
        outputDir?.let { dir ->
            dir.mkdirs()
            val json = JSONObjectValue(mapOf(MOCK_HTTP_REQUEST to request.toJSON(), MOCK_HTTP_RESPONSE to response.toJSON()))
            File(dir, "${counter.incrementAndGet()}.json").writeText(json.toStringLiteral())
        }
        observers.forEach { observer -> runCatching { observer.onRequestHandled(request, response) }.onFailure { consoleLog("Proxy observer failed: ${it.message}") } }
    }

    override fun close() {
        client.close()
        server.stop(100, 2000)
        writeSpecification()
    }

    private fun writeSpecification() {
        val dir = outputDir ?: return
        val exchanges = recordedExchanges()
        if (exchanges.isEmpty()) return
        val stubs = exchanges.mapIndexed { index, (request, response) ->
            NamedStub("example_${index + 1}", ScenarioStub(request = request, response = response))
        }
        val openApi = openApiFromTraffic("Recorded from $targetBaseURL", stubs) ?: return
        val specFile = File(dir.absoluteFile.parentFile, "${dir.name.removeSuffix("_examples")}.yaml")
        specFile.writeText(Yaml.pretty(openApi))
        consoleLog("Wrote ${exchanges.size} example(s) and the specification ${specFile.path}")
    }
}
