// Stand-in for the missing shared library: io.ralraro.stub.HttpStub (written from its callers).
package io.ralraro.stub

import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.config.v3.components.runOptions.RunOptionType
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.StringValue
import io.ralraro.mock.mockFromJSON
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.model.SpecType
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.listener.MockEvent
import io.ralraro.stub.listener.MockEventListener
import io.ralraro.test.LegacyHttpClient
import io.ralraro.test.TestResultRecord
import java.io.File
import java.net.URI
import java.time.Instant
import java.util.ServiceLoader
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An HTTP mock server (Ktor, Netty) for the given features. Each request goes through the request
 * interceptors, then the request handlers; if none answers, it is matched against the examples
 * (those set with [setExpectation] first, newest first, then the loaded ones in order), and when
 * no example matches, a response is generated from the first scenario that accepts the request
 * (2xx scenarios first). In strict mode a request that matches no example is refused with 400.
 * The response goes through the response interceptors; every exchange is recorded and told to
 * the listeners.
 *
 * `specToBaseUrlMap` (specification path to
 * base URL; requests on a base URL are served from its specifications) and `broadCastBaseUrlMap`
 * (base URL to authority; every authority serves all features). `workingDirectory`, `timeoutMillis`,
 * `delayMillis` and `insightsReportOptions` are accepted and kept; this stand-in does not watch files.
 */
class HttpStub(
    val features: List<Feature> = emptyList(),
    rawHttpStubs: List<HttpStubData> = emptyList(),
    val host: String = "localhost",
    val port: Int = 9000,
    log: ((String) -> Unit)? = null,
    val strictMode: Boolean = false,
    ralraroConfigSource: RalraroConfigSource? = null,
    specToBaseUrlMap: Map<String, String> = emptyMap(),
    val listeners: List<MockEventListener> = emptyList(),
    val insightsReportOptions: InsightsReportOptions? = null,
    broadCastBaseUrlMap: Map<String, String> = emptyMap(),
    val workingDirectory: List<String> = emptyList(),
    val timeoutMillis: Long = 0,
    val delayMillis: Long = 0,
) : ContractStub {
    constructor(feature: Feature, host: String = "localhost", port: Int = 9000, log: (String) -> Unit = {}) :
        this(features = listOf(feature), host = host, port = port, log = log)

    private val log: (String) -> Unit = log ?: {}
    val ralraroConfigSource: RalraroConfigSource = ralraroConfigSource ?: RalraroConfigSource.none
    private val specToBaseUrlMap: Map<String, String> = specToBaseUrlMap

    private val staticStubs = CopyOnWriteArrayList(rawHttpStubs)
    private val dynamicStubs = CopyOnWriteArrayList<HttpStubData>()
    private val records = CopyOnWriteArrayList<TestResultRecord>()

    val requestHandlers: MutableList<RequestHandler> = CopyOnWriteArrayList()
    private val requestInterceptors = CopyOnWriteArrayList<RequestInterceptor>()
    private val responseInterceptors = CopyOnWriteArrayList<ResponseInterceptor>()

    private val matcherFactory: HttpStubMatcherFactory? = loadService(HttpStubMatcherFactory::class.java)
    private val matchers: MutableMap<HttpStubData, HttpStubMatcher> = java.util.Collections.synchronizedMap(java.util.IdentityHashMap())
    private val statefulHandler: HttpStubHandler.Stateful? = loadService(HttpStubHandlerFactory::class.java)
        ?.takeIf { isStatefulMock() }
        ?.stateful(HttpStubHandlerContext(features, staticStubs.toList(), this.ralraroConfigSource))

    /** Whether the config's OpenAPI mock run options of a served specification say type stateful-mock. */
    private fun isStatefulMock(): Boolean = this.ralraroConfigSource.load().let { config ->
        features.any { config.stubConfigFor(File(it.path), SpecType.OPENAPI)?.resolvedConfig()?.get("type") == RunOptionType.STATEFUL_MOCK.value }
    }

    /** The (host, port) pairs the server listens on, and the base URL each stands for. */
    private val binds: List<Pair<Pair<String, Int>, String>> = run {
        val urls = when {
            specToBaseUrlMap.isNotEmpty() -> specToBaseUrlMap.values.distinct()
            broadCastBaseUrlMap.isNotEmpty() -> broadCastBaseUrlMap.values.distinct().map { if ("://" in it) it else "http://$it" }
            else -> listOf(endPointFromHostAndPort(host, port, null))
        }
        urls.map { url ->
            val uri = URI(url)
            val bindPort = uri.port.takeIf { it > 0 } ?: if (uri.scheme == "https") 443 else 80
            ((uri.host ?: host).removeSurrounding("[", "]") to bindPort) to url.trimEnd('/')
        }.distinctBy { it.first }
    }

    private val server: ApplicationEngine = embeddedServer(Netty, applicationEngineEnvironment {
        binds.forEach { (bind, _) ->
            connector {
                this.host = bind.first
                this.port = bind.second
            }
        }
        module {
            intercept(ApplicationCallPipeline.Call) {
                val localPort = call.request.local.localPort
                val baseUrl = binds.firstOrNull { it.first.second == localPort }?.second ?: endPointFromHostAndPort(host, localPort, null)
                val requestTime = Instant.now()
                val httpRequest = try {
                    ktorHttpRequestToHttpRequest(call)
                } catch (e: CouldNotParseRequest) {
                    respondToKtorHttpResponse(call, badRequest("Could not parse request: ${e.message}"))
                    finish()
                    return@intercept
                }
                val outcome = try {
                    answer(httpRequest, baseUrl)
                } catch (e: Throwable) {
                    Answer(httpRequest, HttpStubResponse(internalServerError(e.message ?: e.javaClass.name)), null, Result.Failure(e.message ?: e.javaClass.name), TestResult.Failed)
                }
                record(outcome, requestTime, Instant.now())
                respondToKtorHttpResponse(call, outcome.response.response, outcome.response.delayInMilliSeconds)
                finish()
            }
        }
    }).start(wait = false)

    override val client: LegacyHttpClient = LegacyHttpClient(endPointFromHostAndPort(clientHost(), boundPorts().first(), null))

    private fun clientHost(): String = binds.first().first.first.let { if (it == "0.0.0.0" || it == "::") "localhost" else it }

    private fun boundPorts(): List<Int> = kotlinx.coroutines.runBlocking { server.resolvedConnectors() }.map { it.port }

    private class Answer(
        val request: HttpRequest,
        val response: HttpStubResponse,
        val preHookRequest: InterceptorResult<HttpRequest>?,
        val result: Result,
        val stubResult: TestResult,
        val postHookResponse: InterceptorResult<HttpResponse>? = null,
    )

    private fun answer(originalRequest: HttpRequest, baseUrl: String): Answer {
        val httpRequest = requestInterceptors.fold(originalRequest) { request, interceptor -> interceptor.interceptRequest(request) }
        val preHook = if (requestInterceptors.isEmpty()) null
        else InterceptorResult(requestInterceptors.joinToString { it.name }, originalRequest, httpRequest)

        requestHandlers.firstNotNullOfOrNull { it.handleRequest(httpRequest, baseUrl) }?.let { handled ->
            val response = if (handled.isInternal) handled else handled.copy(response = interceptResponse(httpRequest, handled.response))
            return Answer(httpRequest, response, preHook, Result.Success(), TestResult.Success)
        }

        val result = serveStubResponse(httpRequest, baseUrl, baseUrl, httpRequest.path ?: "/")
        val response = result.response.copy(response = interceptResponse(httpRequest, result.response.response))
        val postHook = if (responseInterceptors.isEmpty()) null
        else InterceptorResult(responseInterceptors.joinToString { it.name }, result.response.response, response.response)
        return when (result) {
            is FoundStubbedResponse -> Answer(httpRequest, response, preHook, Result.Success(scenario = result.response.scenario), TestResult.Success, postHook)
            is NotStubbed -> Answer(httpRequest, response, preHook, Result.Failure(result.response.response.body.toStringLiteral()), TestResult.MissingInSpec, postHook)
        }
    }

    private fun interceptResponse(request: HttpRequest, response: HttpResponse): HttpResponse =
        responseInterceptors.fold(response) { current, interceptor -> interceptor.interceptResponse(request, current) }

    /** The features served on [baseUrl] for a request to [path]: all of them when no base URLs were given. */
    fun featuresForRequest(baseUrl: String, path: String): List<Feature> {
        if (specToBaseUrlMap.isEmpty()) return features
        val requestUri = URI(baseUrl)
        return features.filter { feature ->
            val featureUrl = specToBaseUrlMap[feature.path] ?: return@filter false
            val featureUri = URI(featureUrl)
            val samePort = (featureUri.port.takeIf { it > 0 } ?: 80) == (requestUri.port.takeIf { it > 0 } ?: 80)
            val basePath = featureUri.rawPath.orEmpty().trimEnd('/')
            samePort && (basePath.isEmpty() || path == basePath || path.startsWith("$basePath/"))
        }
    }

    /** Answers a request from the examples, else from the specifications; [urlPath] selects the features served. */
    fun serveStubResponse(httpRequest: HttpRequest, baseUrl: String, defaultBaseUrl: String, urlPath: String): StubbedResponseResult {
        val servedFeatures = featuresForRequest(baseUrl, urlPath).ifEmpty { featuresForRequest(defaultBaseUrl, urlPath) }
        val servedPaths = servedFeatures.map { it.path }.toSet()
        val request = stripBasePath(httpRequest, baseUrl)

        // A stateful mock holds the loaded 2xx examples as its seed data: it answers for them from its store, kept up to date.
        val candidates = dynamicStubs.reversed() + staticStubs.filter { statefulHandler == null || it.response.status !in 200..299 }
        candidates.filter { it.feature == null || it.contractPath in servedPaths || specToBaseUrlMap.isEmpty() }
            .firstOrNull { data -> data.matches(request).isSuccess() && (matcherFor(data)?.matches(request)?.isSuccess() ?: true) }
            ?.let { data ->
                val used = matcherFor(data)?.utilize() ?: (data.stubToken != null)
                if (used) { dynamicStubs.remove(data); staticStubs.remove(data) }
                return FoundStubbedResponse(
                    HttpStubResponse(data.response, data.delayInMilliseconds, data.contractPath, data.feature, data.scenario, data.name)
                )
            }

        if (strictMode) {
            return NotStubbed(HttpStubResponse(badRequest("STRICT MODE ON${System.lineSeparator()}No example matched this request:${System.lineSeparator()}${request.toLogString()}")))
        }

        statefulHandler?.let { return it.serveStubResponse(baseUrl, urlPath, defaultBaseUrl, servedFeatures, request) }

        val matching = servedFeatures.flatMap { feature ->
            feature.scenarios.map { scenario -> Triple(feature, scenario, scenario.httpRequestPattern.matches(request, scenario.resolver)) }
        }
        val accepted = matching.filter { it.third.isSuccess() }
            .sortedBy { if (it.second.httpResponsePattern.status in 200..299) 0 else 1 }
            .firstOrNull()
        if (accepted != null) {
            val (feature, scenario) = accepted
            val resolver = scenario.resolver.copy(context = RequestContext(request))
            val generated = scenario.httpResponsePattern.generateResponse(resolver)
            return FoundStubbedResponse(
                HttpStubResponse(generated.copy(headers = generated.headers + (RALRARO_TYPE_HEADER to "random")), null, feature.path, feature, scenario)
            )
        }

        val report = if (matching.isEmpty()) "No specification is served here for ${request.method} ${request.path}"
        else Result.fromResults(matching.map { it.third }).reportString()
        return NotStubbed(HttpStubResponse(badRequest(report)))
    }

    /** Base URL path prefixes served on each port: from the specifications' base URLs, or the broadcast base URLs. */
    private val basePathsByPort: Map<Int, List<String>> by lazy {
        val fromSpecs = specToBaseUrlMap.values.map { URI(it) }.map { (it.port.takeIf { p -> p > 0 } ?: 80) to it.rawPath.orEmpty() }
        val fromBroadcast = broadCastBaseUrlMap.map { (baseUrl, authority) ->
            (URI("http://$authority").port.takeIf { it > 0 } ?: 80) to URI(baseUrl).rawPath.orEmpty()
        }
        (fromSpecs + fromBroadcast).map { it.first to it.second.trimEnd('/') }.filter { it.second.isNotEmpty() }
            .groupBy({ it.first }, { it.second })
    }

    /** The request with the base URL's path taken off its path, when it was sent under one. */
    private fun stripBasePath(request: HttpRequest, baseUrl: String): HttpRequest {
        val path = request.path ?: return request
        val port = URI(baseUrl).port.takeIf { it > 0 } ?: 80
        val basePath = basePathsByPort[port].orEmpty()
            .filter { path == it || path.startsWith("$it/") }
            .maxByOrNull { it.length } ?: return request
        return request.copy(path = path.removePrefix(basePath).ifEmpty { "/" })
    }

    private fun matcherFor(data: HttpStubData): HttpStubMatcher? =
        matcherFactory?.let { factory -> matchers.getOrPut(data) { factory.create(data) } }

    /** Adds an example given as JSON; it is matched before the loaded ones. Throws when no specification takes it. */
    override fun setExpectation(json: String) {
        val stub = mockFromJSON(parsedJSONObject(json).jsonObject)
        val feature = features.firstOrNull { feature -> HttpStubHandlers.featureMatchesRequest(feature, stub.requestElsePartialRequest()) }
            ?: throw ContractException("No specification takes the example request ${stub.requestElsePartialRequest().toLogString()}")
        val data = stubDataFor(feature, stub)
        dynamicStubs.add(data)
        statefulHandler?.addExpectation(stub, listOf(data))
    }

    fun registerHandler(handler: RequestHandler) {
        requestHandlers.add(handler)
    }

    fun registerRequestInterceptor(interceptor: RequestInterceptor) {
        requestInterceptors.add(interceptor)
    }

    fun registerResponseInterceptor(interceptor: ResponseInterceptor) {
        responseInterceptors.add(interceptor)
    }

    /** Every exchange served so far, oldest first. */
    fun ctrfTestResultRecords(): List<TestResultRecord> = records.toList()

    fun getServerBinds(): Set<Pair<String, Int>> {
        val ports = boundPorts()
        return binds.mapIndexed { index, (bind, _) -> bind.first to (ports.getOrNull(index) ?: bind.second) }.toSet()
    }

    fun printStartupMessage() {
        val ports = boundPorts()
        binds.forEachIndexed { index, (bind, url) ->
            val served = if (specToBaseUrlMap.isEmpty()) features else features.filter { specToBaseUrlMap[it.path]?.trimEnd('/') == url }
            val shownUrl = if (bind.second == 0) endPointFromHostAndPort(bind.first, ports.getOrNull(index), null) else url
            println("Ralraro mock server is running on $shownUrl${served.takeIf { it.isNotEmpty() }?.joinToString(prefix = " serving: ") { it.path.ifBlank { it.name } } ?: ""}")
        }
        println("Press Ctrl+C to stop.")
    }

    private fun record(answer: Answer, requestTime: Instant, responseTime: Instant) {
        val stubResponse = answer.response
        val scenario: Scenario? = stubResponse.scenario
        val response = stubResponse.response
        log("${answer.request.toLogString()}${System.lineSeparator()}${response.toLogString()}")
        if (stubResponse.isInternal) return
        records.add(
            TestResultRecord(
                path = scenario?.path ?: answer.request.path ?: "/",
                method = scenario?.method ?: answer.request.method ?: "",
                responseStatus = scenario?.status ?: response.status,
                request = answer.request,
                response = response,
                result = answer.stubResult,
                specification = stubResponse.contractPath.ifBlank { null },
                requestContentType = answer.request.contentType(),
                responseContentType = response.contentType(),
                scenarioResult = answer.result,
                actualResponseStatus = response.status,
                exampleId = stubResponse.exampleName,
                requestTime = requestTime,
                responseTime = responseTime,
                duration = responseTime.toEpochMilli() - requestTime.toEpochMilli(),
                testType = "MockResult",
            )
        )
        if (listeners.isEmpty()) return
        val event = MockEvent(
            name = "${answer.request.method} ${answer.request.path} -> ${response.status}",
            details = if (answer.result.isSuccess()) "" else answer.result.reportString(),
            request = answer.request,
            requestTime = requestTime.toEpochMilli(),
            response = response,
            responseTime = responseTime.toEpochMilli(),
            scenario = scenario,
            exampleName = stubResponse.exampleName,
            result = answer.result,
            stubResult = answer.stubResult,
            preHookRequest = answer.preHookRequest,
            postHookResponse = answer.postHookResponse,
        )
        listeners.forEach { listener -> runCatching { listener.onRespond(event) } }
    }

    override fun close() {
        client.close()
        server.stop(100, 2000)
    }

    private companion object {
        fun <T> loadService(type: Class<T>): T? =
            runCatching { ServiceLoader.load(type).firstOrNull() }.getOrNull()
    }
}
