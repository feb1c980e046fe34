// Stand-in for the missing shared library: io.ralraro.test.TestResultRecord, openAPIOperationFrom (written from their callers).
package io.ralraro.test

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.reporter.ctrf.model.CtrfOperationQualifiers
import io.ralraro.reporter.ctrf.model.CtrfTestQualifiers
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.OpenAPIOperation
import io.ralraro.reporter.model.TestResult
import java.time.Instant
import java.util.UUID

/** The OpenAPI operation a scenario stands for, under [path] (the path as the report shows it). */
fun openAPIOperationFrom(scenario: Scenario, path: String): APIOperation =
    OpenAPIOperation(path, scenario.method, scenario.requestContentType, scenario.status)

/** One executed test, or one request served by a mock, as the reports count it. */
data class TestResultRecord(
    val path: String,
    val method: String,
    val responseStatus: Int,
    val request: HttpRequest?,
    val response: HttpResponse?,
    val result: TestResult,
    val specification: String? = null,
    val requestContentType: String? = null,
    val responseContentType: String? = null,
    val scenarioResult: Result? = null,
    val actualResponseStatus: Int = response?.status ?: 0,
    val exampleId: String? = null,
    val requestTime: Instant? = null,
    val responseTime: Instant? = null,
    val duration: Long = if (requestTime != null && responseTime != null) responseTime.toEpochMilli() - requestTime.toEpochMilli() else 0,
    val testType: String = "ContractTest",
    val wip: Boolean = false,
    val rawStatus: String? = result.toString(),
    val id: UUID = UUID.randomUUID(),
    val testDescription: String? = null,
    val matchesResponseIdentifiers: Boolean = scenarioResult?.isSuccess() ?: (result == TestResult.Success),
    val operations: Set<APIOperation> = setOf(OpenAPIOperation(path, method, requestContentType, responseStatus)),
) {
    fun isWip(): Boolean = wip

    fun testName(): String = testDescription ?: "$method $path -> $responseStatus"

    fun operationQualifiers(): List<CtrfOperationQualifiers> = emptyList()

    fun testQualifiers(): List<CtrfTestQualifiers> = emptyList()
}
