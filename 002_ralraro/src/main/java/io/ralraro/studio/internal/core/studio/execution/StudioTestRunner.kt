/*
 * Runs the RalraroJUnitSupport suite through the JUnit Platform launcher for a studio test
 * request, and reads OpenAPI or SOAP contract files into endpoint and operation lists. runTests
 * first evicts cached entries for the selected operations, then executes the suite. Each result
 * streamed through TestListenerToSse is cached under a path-method-content-type-status key and
 * counted. executeSuite compares that count with FailureCapturingListener's finished count to
 * decide whether to emit a prerequisite error. findTestData reads cached entries back by a similar
 * key, decoding them from kotlinx.serialization JSON.
 */
package io.ralraro.studio.internal.core.studio.execution

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.examples.server.ScenarioFilter
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.Flags
import io.ralraro.studio.internal.core.studio.dto.EndpointDTO
import io.ralraro.studio.internal.core.studio.dto.OperationDTO
import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import io.ralraro.studio.internal.core.studio.dto.SpecMetadata
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.TestDataRequest
import io.ralraro.studio.internal.core.studio.dto.TestListenerToSse
import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.studio.internal.core.studio.watcher.MessageSender
import io.ralraro.studio.internal.core.studio.watcher.ResultCache
import io.ralraro.studio.internal.core.studio.watcher.analytics.AnalyticsService
import io.ralraro.test.RalraroJUnitSupport
import io.ralraro.test.reports.TestExecutionResult
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class StudioTestRunner(
    private val context: MessageSender,
    private val cache: ResultCache,
    private val reporter: AnalyticsService,
    private val baseUrl: String,
    private val host: String,
    private val projectRoot: String
) : Closeable {
    /**
     * The stored text may decode to a JSON null, and then this returns null rather than an empty
     * list.
     */
    private fun parseTestData(file: File): List<TestData>? = Json.decodeFromString(ListSerializer(TestData.serializer()).nullable, file.readText())
    private fun serializeTestData(data: TestData): String = Json.encodeToString(TestData.serializer(), data)

    fun runTests(testId: String, request: TestRequest) {
        // The cache callback and executeSuite share this counter, which holds the number of
        // results actually cached during this run.
        val counter = AtomicInteger(0)
        val testListener = TestListenerToSse(testId, context, reporter, baseUrl = baseUrl, qualifiedPathTemplate = request.path) {
            cacheResult(testId, it, counter)
        }

        logger.debug("Running test with settings: ${request.description()}")
        // Eviction comes before execution, so old results for the selected operations are gone
        // even if this run produces none for them.
        evictTestData(testId, request.selections)
        executeSuite(request, testListener, counter)
    }

    fun findTestData(testId: String, request: TestDataRequest): List<TestData>? {
        // The key joins the path, the method, the request content type if present, and the
        // response with "-". For example, path /pets, method GET, no content type and response
        // value R give "/pets-GET-R".
        val key = buildList<Any?> {
            add(request.path)
            add(request.method)
            request.requestContentType?.let { add(it) }
            add(request.response)
        }.joinToString("-")
        return cache.getOrLoad(testId, key, this::parseTestData)
    }

    fun readEndpoints(file: File): SpecMetadata<EndpointDTO> {
        // A missing filter flag is passed to ScenarioFilter as an empty string.
        val filter = Flags.getStringValue("filter").orEmpty()
        val specification = OpenApiSpecification.fromFile(file.canonicalPath)
        val openAPI = specification.toFeature()
        val scenarios = ScenarioFilter(filter = filter).filter(openAPI).scenarios

        val endpoints = scenarios.map {
            EndpointDTO(
                path = convertPathParameterStyle(it.path), method = it.httpRequestPattern.method.orEmpty(),
                statusCode = it.httpResponsePattern.status, requestContentType = it.requestContentType,
                responseContentType = it.httpResponsePattern.headersPattern.contentType
            )
        }
        // Uses the first server URL, skipping entries whose URL is exactly "/" with no
        // description. With no servers, or none left after skipping, the host is empty.
        val host = specification.parsedOpenApi.servers?.filterNot {
            it.url == "/" && it.description == null
        }?.firstOrNull()?.url.orEmpty()
        return SpecMetadata(endpoints, host = host)
    }

    fun readOperations(file: File): List<OperationDTO> {
        val filter = Flags.getStringValue("filter").orEmpty()
        val openAPI = OpenApiSpecification.fromFile(file.canonicalPath).toFeature()
        val scenarios = ScenarioFilter(filter = filter).filter(openAPI).scenarios
        // Scenarios that differ only in status or content type collapse to the first of their
        // group, keyed by path and method concatenated as strings.
        val uniqueScenarios = scenarios.distinctBy { it.path + it.method }

        return uniqueScenarios.map { scenario ->
            OperationDTO(
                path = convertPathParameterStyle(scenario.path),
                method = scenario.httpRequestPattern.method.orEmpty(), file = file,
                operationMetadata = scenario.operationMetadata
            )
        }
    }

    fun readSoapOperations(file: File): SpecMetadata<SoapOperationDTO> {
        val scenarios = parseContractFileToFeature(file).scenarios
        // Scenarios for which SoapOperationDTO.from returns null are dropped.
        val operations = scenarios.mapNotNull {
            SoapOperationDTO.from(scenario = it)
        }
        return SpecMetadata(operations, "")
    }

    private fun executeSuite(request: TestRequest, sse: TestListenerToSse, counter: AtomicInteger) {
        val launcher = LauncherFactory.create()
        val discoveryRequest = LauncherDiscoveryRequestBuilder.request().selectors(DiscoverySelectors.selectClass(RalraroJUnitSupport::class.java)).build()
        // This discovers once here, and execute below is given the same request and discovers
        // again.
        launcher.discover(discoveryRequest)
        val failureListener = FailureCapturingListener()
        // Resetting the counter here means the check after execute counts only results cached
        // during this launch.
        counter.set(0)

        launcher.registerTestExecutionListeners(failureListener)
        // Settings reach RalraroJUnitSupport through a static slot, so they must be staged
        // before execute is called.
        RalraroJUnitSupport.settingsStaging.set(request.getSettings(host, sse, projectRoot))
        launcher.execute(discoveryRequest)

        // Tests finished but none produced a result, so report why the suite could not run
        if (failureListener.getFinishedCount() == 0 || counter.get() > 0) return
        val errorMessage = failureListener.getErrorMessage() ?: "Tests could not run due to errors in specification or examples"
        sse.emitPrerequisiteError(errorMessage = errorMessage)
    }

    private fun cacheResult(testId: String, result: TestExecutionResult, counter: AtomicInteger) {
        // listOfNotNull drops a null content type, so converted path P, method GET and status 200
        // produce the key "P-GET-200".
        val key = result.scenario.run { listOfNotNull(convertPathParameterStyle(path), method, requestContentType, status).joinToString("-") }
        val data = TestData(result)
        cache.put(testId, key, data, this::serializeTestData)
        // The count goes up only after put, so it reflects results stored in the cache.
        counter.incrementAndGet()
    }

    private fun evictTestData(testId: String, requests: List<TestDataRequest>) {
        requests.forEach { request ->
            val key = buildList<Any?> {
                add(convertPathParameterStyle(request.path))
                add(request.method)
                request.requestContentType?.let { add(it) }
                // Unlike findTestData, this leaves a null response out of the key and passes the
                // path through convertPathParameterStyle.
                request.response?.let { add(it) }
            }.joinToString("-")
            cache.evict(testId, key)
        }
    }

    override fun close() {
    }
}
