// Stand-in for the missing shared library: io.ralraro.test.handlers ResponseHandler, ResponseHandlerProvider,
// ResponseHandlingResult (written from their callers).
package io.ralraro.test.handlers

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.test.TestExecutor

/** What a response handler decided: go on checking [Continue.response], or end the test with [Stop.result]. */
sealed interface ResponseHandlingResult {
    data class Continue(val response: HttpResponse) : ResponseHandlingResult
    data class Stop(val result: Result, val response: HttpResponse? = null) : ResponseHandlingResult
}

/** Acts on the response of a contract test before it is checked (e.g. follows a monitor link of a 202). */
interface ResponseHandler {
    fun canHandle(response: HttpResponse, scenario: Scenario): Boolean
    fun handle(request: HttpRequest, response: HttpResponse, testScenario: Scenario, testExecutor: TestExecutor): ResponseHandlingResult
}

/** Found with [java.util.ServiceLoader]; gives the response handlers for the tests of a scenario. */
interface ResponseHandlerProvider {
    fun handlersFor(feature: Feature, originalScenario: Scenario): List<ResponseHandler>
}
