// Stand-in for the missing shared library: io.ralraro.test ContractTest, ScenarioAsTest, RequestValidator,
// ResponseValidator, ContractTestOutcome (written from their callers).
package io.ralraro.test

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.test.handlers.ResponseHandlerProvider
import io.ralraro.test.handlers.ResponseHandlingResult
import java.util.ServiceLoader

/** Checks a request before it is sent; a failure stops the test. */
interface RequestValidator {
    fun validate(feature: Feature, testScenario: Scenario, originalScenario: Scenario, request: HttpRequest): Result
}

/** Checks a response in place of the scenario's own response check; null leaves the check to the scenario. */
interface ResponseValidator {
    fun validate(scenario: Scenario, response: HttpResponse): Result?
}

/** What running one contract test gave: the result, the request sent and the response received. */
data class ContractTestOutcome(val result: Result, val request: HttpRequest?, val response: HttpResponse?)

/** One contract test, made from a scenario of a specification. */
interface ContractTest {
    fun testDescription(): String
    fun runTest(testExecutor: TestExecutor): ContractTestOutcome
    fun runTest(testBaseURL: String, timeout: Long = HttpClient.DEFAULT_TIMEOUT_IN_MILLISECONDS): ContractTestOutcome
    fun plusValidator(validator: ResponseValidator): ContractTest
    fun withRequestValidator(validator: RequestValidator): ContractTest
}

/**
 * The test of one scenario: a request generated from the scenario is sent, and the response is
 * checked against it (or by the added response validators). Response handlers found with
 * [ServiceLoader] ([ResponseHandlerProvider]) may act on the response first (e.g. follow a monitor link); a response
 * a handler puts in place of the service's was checked by that handler and stands.
 */
data class ScenarioAsTest(
    val scenario: Scenario,
    val feature: Feature,
    val originalScenario: Scenario = scenario,
    val responseValidators: List<ResponseValidator> = emptyList(),
    val requestValidators: List<RequestValidator> = emptyList(),
) : ContractTest {
    override fun testDescription(): String = scenario.testDescription()

    override fun plusValidator(validator: ResponseValidator): ContractTest = copy(responseValidators = responseValidators + validator)

    override fun withRequestValidator(validator: RequestValidator): ContractTest = copy(requestValidators = requestValidators + validator)

    override fun runTest(testBaseURL: String, timeout: Long): ContractTestOutcome =
        HttpClient(testBaseURL, timeout).use { runTest(it) }

    override fun runTest(testExecutor: TestExecutor): ContractTestOutcome {
        val request = try {
            scenario.generateHttpRequest(feature.flagsBased)
        } catch (e: Throwable) {
            return ContractTestOutcome(Result.Failure(exceptionCauseMessage(e)).updateScenario(scenario), null, null)
        }
        requestValidators.map { it.validate(feature, scenario, originalScenario, request) }
            .firstOrNull { !it.isSuccess() }
            ?.let { return ContractTestOutcome(it.updateScenario(scenario), request, null) }

        val response = try {
            testExecutor.preExecuteScenario(scenario, request)
            testExecutor.execute(request)
        } catch (e: Throwable) {
            return ContractTestOutcome(Result.Failure(exceptionCauseMessage(e)).updateScenario(scenario), request, null)
        }

        for (handler in responseHandlers.flatMap { it.handlersFor(feature, originalScenario) }) {
            if (!handler.canHandle(response, scenario)) continue
            when (val handled = handler.handle(request, response, scenario, testExecutor)) {
                is ResponseHandlingResult.Continue -> if (handled.response != response) return ContractTestOutcome(Result.Success().updateScenario(scenario), request, handled.response)
                is ResponseHandlingResult.Stop -> return ContractTestOutcome(handled.result.updateScenario(scenario), request, handled.response ?: response)
            }
        }

        val result = responseValidators.firstNotNullOfOrNull { it.validate(scenario, response) }
            ?: scenario.matches(response)
        return ContractTestOutcome(result.updateScenario(scenario), request, response)
    }

    private companion object {
        val responseHandlers: List<ResponseHandlerProvider> by lazy {
            runCatching { ServiceLoader.load(ResponseHandlerProvider::class.java).toList() }.getOrDefault(emptyList())
        }
    }
}
