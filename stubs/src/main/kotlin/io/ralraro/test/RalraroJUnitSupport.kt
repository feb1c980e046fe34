// Stand-in for the missing shared library: io.ralraro.test RalraroContractTestRunner, ContractTestSettings,
// RalraroJUnitSupport, and the OpenAPI CTRF report writer of their tests and mocks (written from their callers).
package io.ralraro.test

import io.ralraro.core.Feature
import io.ralraro.core.HttpResponse
import io.ralraro.core.NamedStub
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.filters.ScenarioMetadataFilter
import io.ralraro.core.configFilePath
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.consoleLog
import io.ralraro.core.parseContractFileToFeature
import io.ralraro.core.utilities.Decision
import io.ralraro.core.utilities.Reasoning
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.ReportConfig
import io.ralraro.reporter.ReportTracker
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.ctrf.CtrfReportGenerator
import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.ctrf.model.CtrfResults
import io.ralraro.reporter.ctrf.model.CtrfSummary
import io.ralraro.reporter.ctrf.model.CtrfSummaryExtra
import io.ralraro.reporter.ctrf.model.CtrfTest
import io.ralraro.reporter.ctrf.model.CtrfTestState
import io.ralraro.reporter.ctrf.model.CtrfTool
import io.ralraro.reporter.ctrf.model.ExecutionDetail
import io.ralraro.reporter.ctrf.model.operation.OpenAPICtrfOperation
import io.ralraro.reporter.model.TestResult
import io.ralraro.test.reports.TestExecutionResult
import io.ralraro.test.reports.TestReportListener
import io.ralraro.test.reports.coverage.Endpoint
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import java.io.File
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.stream.Stream

/** A contract test suite that JUnit runs: [testStream] gives the tests, [generateReports] writes the reports. */
interface RalraroContractTestRunner {
    fun testStream(): Stream<DynamicTest>
    fun generateReports()
}

/**
 * What a contract test run works on: the base URL of the system under test, the specification
 * path(s) (comma-separated; when null, the test contracts of the config file), a filter
 * expression, the config file, whether to add generative tests, where reports go, who is told of
 * progress, earlier results to count in coverage, and the insights options the report is sent with.
 */
data class ContractTestSettings(
    val testBaseURL: String?,
    val contractPaths: String?,
    val filter: String,
    val configFile: String,
    val generative: Boolean?,
    val reportBaseDirectory: String?,
    val reportListeners: List<TestReportListener>,
    val coverageHooks: List<Any>?,
    val previousTestRuns: List<TestResultRecord> = emptyList(),
    val insightsReportOptions: InsightsReportOptions? = null,
)

/**
 * The JUnit entry point of OpenAPI contract tests. The settings are staged in [settingsStaging]
 * before the launcher runs (JUnit creates the instance); without staged settings they come from
 * the system properties `testBaseURL`, `contractPaths`, `filter` and `configFile`. One dynamic
 * test is made per test scenario of each specification (with the examples of `<spec>_examples`, and negative ones
 * when generative), filtered by the settings' filter, else the config's; each runs against the base URL, is
 * recorded, and is told to the listeners; when the stream is closed, coverage is told and the
 * report is written.
 */
open class RalraroJUnitSupport : RalraroContractTestRunner {
    companion object {
        @JvmStatic
        val settingsStaging: ThreadLocal<ContractTestSettings?> = InheritableThreadLocal()

        private const val DEFAULT_BASE_URL = "http://localhost:9000"
    }

    private val records = CopyOnWriteArrayList<TestResultRecord>()
    private var settings: ContractTestSettings? = null

    private fun settingsFromProperties(): ContractTestSettings = ContractTestSettings(
        testBaseURL = System.getProperty("testBaseURL"),
        contractPaths = System.getProperty("contractPaths"),
        filter = System.getProperty("filter").orEmpty(),
        configFile = System.getProperty("configFile") ?: configFilePath,
        generative = null,
        reportBaseDirectory = null,
        reportListeners = emptyList(),
        coverageHooks = null,
    )

    private fun specificationPaths(settings: ContractTestSettings): List<String> =
        settings.contractPaths?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: contractFilePathsFrom(settings.configFile, WorkingDirectory.DEFAULT_WORKING_DIRECTORY) { it.testContracts }.map { it.path }

    @TestFactory
    override fun testStream(): Stream<DynamicTest> {
        val settings = settingsStaging.get() ?: settingsFromProperties()
        this.settings = settings
        val config = loadRalraroConfigIfAvailableElseDefault(settings.configFile)
        val baseURL = settings.testBaseURL ?: DEFAULT_BASE_URL
        val timeout = runCatching { config.getTestTimeoutInMilliseconds() }.getOrNull() ?: HttpClient.DEFAULT_TIMEOUT_IN_MILLISECONDS
        val listeners = settings.reportListeners
        val filter = ScenarioMetadataFilter.from(settings.filter.ifBlank { config.testFilter })
        records.addAll(settings.previousTestRuns)

        val features: List<Feature> = specificationPaths(settings).map { parseContractFileToFeature(File(it)) }
        val endpoints = features.flatMap { feature ->
            feature.scenarios.map { Endpoint(it.path, it.method, it.status, specification = feature.path, requestContentType = it.requestContentType, responseContentType = it.responseContentType) }
        }.distinct()
        listeners.forEach { it.onActuator(false); it.onEndpointApis(endpoints, emptyList()) }

        val tests = features.flatMap { feature ->
            val examples = ExampleModule(config).getExamplesFor(File(feature.path), strict = false).map { NamedStub(it.scenarioStub.nameOrFileName.orEmpty(), it.scenarioStub) }
            feature.generateTestScenarios(examples = examples, generative = settings.generative == true || config.isResiliencyTestingEnabled() && !config.isOnlyPositiveTestingEnabled()).toList().mapNotNull { scenario ->
                if (!filter.isSatisfiedBy(scenario)) {
                    listeners.forEach { it.onTestDecision(Decision.Skip(Reasoning(TestSkipReason.EXCLUDED), scenario)) }
                    null
                } else {
                    val test = ScenarioAsTest(scenario, feature, responseValidators = listOfNotNull(NegativeTestResponseValidator.takeIf { scenario.isNegative }))
                    listeners.forEach { it.onTestDecision(Decision.Execute(test, scenario)) }
                    val specBaseURL = config.getFirstTestSourceMatching { it.specFile.canonicalFile == File(feature.path).canonicalFile }?.baseUrl
                    DynamicTest.dynamicTest(test.testDescription()) { execute(test, feature, settings.testBaseURL ?: specBaseURL ?: baseURL, timeout, listeners) }
                }
            }
        }
        return tests.stream().onClose { finish(endpoints, listeners) }
    }

    private fun execute(test: ScenarioAsTest, feature: Feature, baseURL: String, timeout: Long, listeners: List<TestReportListener>) {
        val requestTime = Instant.now()
        val outcome = test.runTest(baseURL, timeout)
        val responseTime = Instant.now()
        val scenario = test.scenario
        val record = TestResultRecord(
            path = scenario.path,
            method = scenario.method,
            responseStatus = outcome.response?.status?.takeIf { scenario.isNegative } ?: scenario.status,
            request = outcome.request,
            response = outcome.response,
            result = if (outcome.result.isSuccess()) TestResult.Success else TestResult.Failed,
            specification = feature.path,
            requestContentType = scenario.requestContentType,
            responseContentType = scenario.responseContentType,
            scenarioResult = outcome.result,
            requestTime = requestTime,
            responseTime = responseTime,
            testDescription = test.testDescription(),
            matchesResponseIdentifiers = outcome.response?.let { scenario.matchesStatusAndContentType(it) } ?: false,
        )
        records.add(record)
        val executionResult = TestExecutionResult(
            name = test.testDescription(),
            scenario = scenario,
            result = outcome.result,
            testRecord = record,
            request = listOfNotNull(outcome.request),
            response = listOfNotNull(outcome.response),
            requestTime = requestTime.toEpochMilli(),
            responseTime = outcome.response?.let { responseTime.toEpochMilli() },
        )
        listeners.forEach { it.onTestResult(executionResult) }
        ResultAssert.assertThat(outcome.result).isSuccess()
    }

    private fun finish(endpoints: List<Endpoint>, listeners: List<TestReportListener>) {
        val covered = endpoints.filter { endpoint ->
            records.any { it.path == endpoint.path && it.method == endpoint.method && it.responseStatus == endpoint.responseStatus && it.result == TestResult.Success }
        }
        val coverage = if (endpoints.isEmpty()) 0 else covered.size * 100 / endpoints.size
        endpoints.groupBy { it.path }.forEach { (path, pathEndpoints) ->
            val pathCoverage = pathEndpoints.count { it in covered } * 100 / pathEndpoints.size
            listeners.forEach { it.onPathCoverageCalculated(path, pathCoverage) }
        }
        listeners.forEach { it.onCoverageCalculated(coverage, coverage); it.onTestsComplete() }
        runCatching { generateReports() }.onFailure { consoleLog("Could not write the test report: ${it.message}") }
        listeners.forEach { it.onEnd() }
    }

    /**
     * Writes the CTRF report of every test result to `<report dir>/test` (see [writeOpenApiCtrfReport]); the report
     * dir is the settings' one, else the config's report output directory.
     */
    override fun generateReports() {
        val reportDirectory = settings?.reportBaseDirectory ?: loadRalraroConfigIfAvailableElseDefault(settings?.configFile).getReportDirPath("").toString()
        writeOpenApiCtrfReport(records, File(reportDirectory, "test"), RawReportType.TEST, settings?.insightsReportOptions, settings?.configFile)
    }
}

/** A negative (generative) test sends a request that breaks the schema: any 4xx status passes. */
private object NegativeTestResponseValidator : ResponseValidator {
    override fun validate(scenario: Scenario, response: HttpResponse): Result =
        if (response.status in 400..499) Result.Success() else Result.Failure("Expected a 4xx status, actual was status ${response.status}", breadCrumb = "RESPONSE.STATUS")
}

/** An OpenAPI operation as a CTRF report lists it. */
data class CtrfOpenApiOperation(val specification: String, val path: String, val method: String, val status: Int, val contentType: String? = null)

/**
 * Writes the CTRF report of [records] (one test each) to `<directory>/ctrf/ctrf-report.json` and its HTML view to
 * `<directory>/html/index.html`. Per specification it lists the [declared] operations and those of the records, each
 * with the ids of its records; it is sent to insights as [type] when [options] are given.
 */
fun writeOpenApiCtrfReport(
    records: List<TestResultRecord>,
    directory: File,
    type: RawReportType,
    options: InsightsReportOptions?,
    configFile: String?,
    declared: List<CtrfOpenApiOperation> = emptyList(),
) {
    val tests = records.map { record ->
        CtrfTest(
            id = record.id,
            name = record.testName(),
            status = if (record.result == TestResult.Success) CtrfTestState.PASSED else CtrfTestState.FAILED,
            duration = record.duration,
            message = record.scenarioResult?.takeIf { !it.isSuccess() }?.reportString(),
            suite = record.specification,
            type = record.testType,
        )
    }
    val recorded = records.map { CtrfOpenApiOperation(it.specification.orEmpty(), it.path, it.method, it.responseStatus, it.requestContentType) to it.id }
    val operations = (declared + recorded.map { it.first }).distinctBy { listOf(it.specification, it.path, it.method, it.status) }
    val details = operations.groupBy { it.specification }.map { (specification, specOperations) ->
        ExecutionDetail(
            protocol = "openapi", specification = specification, specType = "OPENAPI", testType = if (type == RawReportType.TEST) "ContractTest" else "MockResult",
            operations = specOperations.map { operation ->
                val testIds = recorded.filter { (it, _) -> listOf(it.specification, it.path, it.method, it.status) == listOf(operation.specification, operation.path, operation.method, operation.status) }.map { it.second }
                OpenAPICtrfOperation(operation.path, operation.method, operation.contentType, operation.status, testIds = testIds.toSet())
            }
        )
    }
    val passed = tests.count { it.status == CtrfTestState.PASSED }
    val summary = CtrfSummary(tests = tests.size, passed = passed, failed = tests.size - passed, extra = CtrfSummaryExtra(executionDetails = details))
    val report = CtrfReport(results = CtrfResults(CtrfTool("ralraro"), summary, tests), generatedBy = "ralraro")
    File(directory, "ctrf").mkdirs()
    File(directory, "html").mkdirs()
    CtrfReportGenerator.mapper.writeValue(File(directory, "ctrf/ctrf-report.json"), report)
    File(directory, "html/index.html").writeText(CtrfReportGenerator.html(report))
    options?.let { ReportTracker.instance.send(report, type, it, ReportConfig(configFile)) }
}
