/*
 * Flattens either a test execution result or a hook test record into one serializable record of
 * name, outcome, details, elapsed time and request/response text.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.arazzo.external.HookTestRecord
import io.ralraro.core.HttpResponse
import io.ralraro.reporter.model.TestResult
import io.ralraro.test.reports.TestExecutionResult
import kotlinx.serialization.Serializable

@Serializable
data class TestData(
    val name: String,
    val result: TestResult,
    val details: String,
    val time: Long,
    val request: String = "No Request",
    val response: String = "No Response",
) {
    /**
     * Elapsed time is responseTime minus requestTime (1250 and 1000 give 250), or 0 without a
     * response time; multiple requests or responses are joined with a block separator, null
     * responses becoming "No Response".
     */
    constructor(result: TestExecutionResult) : this(
        name = result.name,
        result = result.testResult,
        details = result.details.ifEmpty { "${result.name} has SUCCEEDED" },
        time = result.responseTime?.minus(result.requestTime) ?: 0,
        request = result.request.joinToString("---END BLOCK---") { it.toLogString() },
        response = result.response.joinToString("---END BLOCK---") { it?.toLogString() ?: "No Response" },
    )

    /**
     * A null requestTime counts as 0, so responseTime 1250 with no requestTime yields 1250.
     */
    constructor(result: HookTestRecord) : this(
        name = result.name,
        result = result.testResult,
        details = result.result.reportString().ifEmpty { "${result.name} has SUCCEEDED" },
        time = result.responseTime?.minus(result.requestTime ?: 0L) ?: 0,
        request = result.request ?: "No Request",
        response = result.response ?: "No Response",
    )
}
