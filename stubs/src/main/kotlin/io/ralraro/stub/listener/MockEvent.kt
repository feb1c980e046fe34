// Stand-in for the missing shared library: io.ralraro.stub.listener MockEvent, MockEventListener (written from their callers).
package io.ralraro.stub.listener

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.InterceptorResult

/** One request served by a mock, with its response and how it was matched. Times are epoch milliseconds. */
data class MockEvent(
    val name: String,
    val details: String,
    val request: HttpRequest,
    val requestTime: Long,
    val response: HttpResponse?,
    val responseTime: Long?,
    val scenario: Scenario?,
    val exampleName: String?,
    val result: Result,
    val stubResult: TestResult,
    val preHookRequest: InterceptorResult<HttpRequest>? = null,
    val postHookResponse: InterceptorResult<HttpResponse>? = null,
    val terminatedConnection: Boolean = false,
)

/** Told of every request a mock serves. */
interface MockEventListener {
    fun onRespond(data: MockEvent)
}
