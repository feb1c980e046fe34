// Stand-in for the missing shared library: io.ralraro.test.reports TestExecutionResult, TestReportListener,
// ReportProcessor (written from their callers).
package io.ralraro.test.reports

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.utilities.Decision
import io.ralraro.test.API
import io.ralraro.test.ContractTest
import io.ralraro.test.TestResultRecord
import io.ralraro.test.reports.coverage.Endpoint

/** One executed contract test: its scenario, result, exchange(s) and record. Times are epoch milliseconds. */
data class TestExecutionResult(
    val name: String,
    val scenario: Scenario,
    val result: Result,
    val testRecord: TestResultRecord,
    val request: List<HttpRequest>,
    val response: List<HttpResponse>,
    val requestTime: Long,
    val responseTime: Long?,
)

/** Told of the progress of a contract test run. */
interface TestReportListener {
    fun onActuator(enabled: Boolean)
    fun onActuatorApis(apisNotExcluded: List<API>, apisExcluded: List<API>) {}
    fun onEndpointApis(endpointsNotExcluded: List<Endpoint>, endpointsExcluded: List<Endpoint>) {}
    fun onTestDecision(decision: Decision<out ContractTest, Scenario>) {}
    fun onTestResult(result: TestExecutionResult)
    fun onTestsComplete()
    fun onCoverageCalculated(coverage: Int, absoluteCoverage: Int) {}
    fun onPathCoverageCalculated(path: String, pathCoverage: Int)
    fun onGovernance(result: Result) {}
    fun onExampleErrors(resultsBySpecFile: Map<String, Result>) {}
    fun onEnd() {}

    /** An error that kept the run from being meaningful, if the listener saw one; its type is the listener's. */
    fun getErrorIfAny(): Any? = null
}

/** Writes one kind of report for a run. */
interface ReportProcessor<T> {
    fun process(ralraroConfig: RalraroConfig)
}
