/*
 * Runs contract tests for OpenAPI or SOAP specifications through the JUnit Platform launcher, and
 * stores per-operation test data captured during those runs. runTests opens a session for one run.
 * runContractTest then clears stored entries for the selected operations, builds a report listener
 * that gets this service as its TestDataSink, stages settings on RalraroJUnitSupport and executes
 * it. During the run, send merges each captured item with the session's captured data and writes
 * it to testDataStore, keyed by DataRepresentation.serializeToKey. The load, find and save methods
 * use those same entries, and the metadata builders parse specification files into endpoint or
 * operation lists.
 */
package io.ralraro.studio.internal.core.studio.asynctest

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.RalraroConfig
import io.ralraro.core.filters.ScenarioMetadataFilter
import io.ralraro.core.log.logger
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.events.asynctest.soap.PrerequisiteErrorSource
import io.ralraro.studio.internal.core.studio.events.asynctest.soap.StudioTestReportListener
import io.ralraro.studio.internal.core.studio.dto.DataRepresentation
import io.ralraro.studio.internal.core.studio.dto.EndpointDTO
import io.ralraro.studio.internal.core.studio.dto.OperationDTO
import io.ralraro.studio.internal.core.studio.dto.SoapOperationDTO
import io.ralraro.studio.internal.core.studio.dto.SpecMetadata
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.TestDataRequest
import io.ralraro.studio.internal.core.studio.dto.TestListenerToSse
import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.TempFileStore
import io.ralraro.studio.internal.core.studio.util.SpecType
import io.ralraro.test.RalraroJUnitSupport
import io.ralraro.test.reports.TestReportListener
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import org.junit.platform.launcher.listeners.TestExecutionSummary
import java.io.Closeable
import java.io.File

/**
 * The constructor's eventSink is a StopCondition used only by TestAbortListener; the private
 * methods' eventSink parameters are a different TestDataSink, which runTests fills with this
 * service itself.
 */
class ContractTestService(private val studioContext: EventPublisher,
                          private val testDataStore: TempFileStore,
                          private val host: String,
                          private val workingDirectory: String,
                          private val configFileName: String,
                          private val eventSink: StopCondition): TestDataSink, Closeable {
    /**
     * The session is closed once the run finishes or throws; the result is true only if no test
     * failed and no prerequisite error was recorded.
     */
    fun runTests(specType: SpecType, specificationPath: String, request: TestRequest, debugLog: Boolean = false): Boolean = SessionScope.useSession { session ->
        runContractTest(request, specType, specificationPath, this, debugLog, session)
    }

    fun loadTestData(specification: String, representation: DataRepresentation): List<TestData>? {
        val fileName = representation.serializeToKey()
        // readTestData decodes a nullable list, so an entry holding JSON null yields null rather
        // than an empty list.
        return testDataStore.readEntry(specification, fileName, ::readTestData)
    }

    /**
     * Entries whose key does not match the path and method are skipped, as are entries whose read
     * gives null; each result pairs the entry key with its decoded list.
     */
    fun findMatchingTestData(specification: String, representation: DataRepresentation.OpenApiDataRepresentation): List<Pair<String, List<TestData>>> =
        testDataStore.listEntries(specification).mapNotNull { entry ->
            if (!representation.matchesPathAndMethod(entry)) return@mapNotNull null
            val data = testDataStore.readEntry(specification, entry, ::readTestDataList) ?: return@mapNotNull null
            entry to data
        }

    fun saveTestDataGroups(specification: String, groups: List<Pair<String, List<TestData>>>) {
        // Each group is written under its own key, so a key that appears twice is written twice,
        // in list order.
        groups.forEach { (key, list) ->
            testDataStore.writeEntry(specification, key, list, ::encodeTestDataList)
        }
    }

    fun buildEndpointMetadata(
        specFile: File,
        config: RalraroConfig,
        dataRepresentations: List<DataRepresentation.OpenApiDataRepresentation>,
        testStrategy: String?
    ): SpecMetadata<EndpointDTO> {
        // Each representation becomes an exclude filter; two give "f1 && f2", and an empty list
        // gives an empty string.
        val baseFilter = dataRepresentations.map(::TestDataRequest).joinToString(" && ", transform = TestDataRequest::toExcludeFilter)
        // Only for strategy "test": the non-blank baseFilter wins, else a non-blank
        // config.testFilter, else empty; any other strategy, null included, applies no filter.
        val endpointFilterExpression = if (testStrategy == "test") listOf(baseFilter, config.testFilter).firstOrNull { it.isNullOrBlank().not() }.orEmpty() else ""
        val openApi = OpenApiSpecification.fromFile(specFile.canonicalPath, true)
        val feature = openApi.toFeature()
        val endpoints = buildEndpoints(feature, ScenarioMetadataFilter.from(endpointFilterExpression))
        // The first server that is not a bare "/" without a description supplies the base URL; if
        // none qualifies, the URL is empty.
        val baseUrl = openApi.parsedOpenApi.servers.orEmpty()
            .filterNot { it.url == "/" && it.description == null }
            .firstOrNull()?.url
            .orEmpty()
        return SpecMetadata(endpoints, baseUrl)
    }

    fun loadOperations(specFile: File): List<OperationDTO> {
        val feature = parseContractFileToFeature(specFile, useServiceDiscovery = true)
        // Deduplicates on the joined path and method string, keeping the first scenario of each
        // pair; a missing method becomes "".
        return feature.scenarios.distinctBy { it.path + it.method }.map {
            OperationDTO(it.path.convertPathParameterStyle(), it.httpRequestPattern.method ?: "", specFile, it.operationMetadata)
        }
    }

    fun loadSoapOperations(specFile: File): SpecMetadata<SoapOperationDTO> {
        val feature = parseContractFileToFeature(specFile, useServiceDiscovery = true)
        // Scenarios for which SoapOperationDTO.from returns null are dropped; SOAP metadata
        // carries no base URL.
        val soapOperations = feature.scenarios.mapNotNull { scenario -> SoapOperationDTO.from(scenario) }
        return SpecMetadata(soapOperations, "")
    }

    private fun runContractTest(request: TestRequest, specType: SpecType, specificationPath: String, eventSink: TestDataSink, debugLogging: Boolean, session: SessionData): Boolean {
        val testId = request.path
        val errorReporter = PrerequisiteErrorReporter()
        val reportListener = createReportListener(specType, specificationPath, testId, eventSink, errorReporter, debugLogging, session)
        logger.debug("Running test with settings: ${request.description()}")
        // Runs before execution, so deletion precedes any send call this run makes for the same
        // operations.
        clearTestData(specificationPath, request.selections)
        val summary = executeJUnitTests(specificationPath, request, reportListener, errorReporter)
        // The cast throws ClassCastException if the chosen listener does not implement
        // PrerequisiteErrorSource.
        return (summary.testsFailedCount == 0L) && (reportListener as PrerequisiteErrorSource).getErrorIfAny() == null
    }

    private fun clearTestData(specification: String, selections: List<TestDataRequest>) {
        // Each selection is turned into its OpenAPI identifier, and the entry under that
        // identifier's key is deleted.
        selections.forEach { it.toOpenApiIdentifier().serializeToKey().let { key -> testDataStore.deleteEntry(specification, key) } }
    }

    private fun createReportListener(specType: SpecType, specificationPath: String, testId: String, eventSink: TestDataSink, errorReporter: PrerequisiteErrorReporter, debugLogging: Boolean, session: SessionData): TestReportListener =
        when (specType) {
            SpecType.OPENAPI -> TestListenerToSse(specificationPath, testId, host, studioContext, errorReporter, eventSink, debugLogging, fixtureExecutionCollector = session)
            SpecType.SOAP -> StudioTestReportListener(specificationPath, testId, host, studioContext, errorReporter, eventSink, debugLogging, dataConfig = session)
            else -> throw ContractException("ContractTestService can only handle openapi and soap specifications")
        }

    private fun executeJUnitTests(specificationPath: String, request: TestRequest, reportListener: TestReportListener, errorReporter: PrerequisiteErrorReporter): TestExecutionSummary {
        val unitTestLauncher = LauncherFactory.create()
        // Discovery selects only the RalraroJUnitSupport class.
        val testRequest = LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(RalraroJUnitSupport::class.java)).build()
        val summaryReporter = SummaryGeneratingListener()

        unitTestLauncher.discover(testRequest)
        // Listeners are registered before execute; summaryReporter supplies the failure count, and
        // TestAbortListener gets the class-level StopCondition.
        unitTestLauncher.registerTestExecutionListeners(errorReporter)
        unitTestLauncher.registerTestExecutionListeners(summaryReporter)
        unitTestLauncher.registerTestExecutionListeners(TestAbortListener(specificationPath, eventSink))

        // Settings go into a static holder that the test class reads during execution, so this
        // must happen before execute.
        RalraroJUnitSupport.settingsStaging.set(request.getSettings(workingDirectory, reportListener, configFileName))
        unitTestLauncher.execute(testRequest)
        return summaryReporter.summary
    }

    /**
     * The operation argument is used as the store's specification key; the stored item is the
     * merge of data with the session's two captured values.
     */
    override fun send(operation: String, identifier: DataRepresentation, data: TestData, session: SessionData) {
        val key = identifier.serializeToKey()
        val (first, second) = session.capturedData()
        val maskedData = TestDataMerger.merge(data, first, second)
        testDataStore.saveEntry(operation, key, maskedData, ::serializeTestData)
    }

    /**
     * Holds no resources, so closing does nothing.
     */
    override fun close() = Unit

    /**
     * Scenarios sharing path, method, status and both content types get the same key, so if the
     * filter selects one of them, none of them is marked excluded.
     */
    private fun buildEndpoints(feature: Feature, excludeScenarioFilter: ScenarioMetadataFilter): List<EndpointDTO> {
        val includedScenarios = ScenarioMetadataFilter.filterUsing(
            feature.scenarios.asSequence(),
            excludeScenarioFilter
        ).map(::scenarioKey)
            .toHashSet()
        // Scenarios that the filter does not select are marked as excluded
        return feature.scenarios.map { scenario ->
            EndpointDTO(scenario = scenario, excluded = !includedScenarios.contains(scenarioKey(scenario)))
        }
    }

    private fun scenarioKey(scenario: Scenario): String =
        DataRepresentation.from(scenario.path, scenario.method, scenario.status, scenario.requestContentType, scenario.responseContentType).serializeToKey()

    private fun serializeTestData(data: TestData): String = Json.encodeToString(data)

    private fun readTestData(file: File): List<TestData>? = Json.decodeFromString<List<TestData>?>(file.readText())

    /**
     * Unlike readTestData, this expects a non-null list, so a JSON null fails to decode.
     */
    private fun readTestDataList(file: File): List<TestData> = Json.decodeFromString<List<TestData>>(file.readText())

    private fun encodeTestDataList(data: List<TestData>): String = Json.encodeToString(data)
}
