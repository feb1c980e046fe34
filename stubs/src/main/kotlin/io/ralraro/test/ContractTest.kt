// Stand-in for the missing shared library: io.ralraro.test ContractTest, ScenarioAsTest, RequestValidator,
// ResponseValidator, ContractTestOutcome (written from their callers).
package io.ralraro.test

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.core.substitution.SubstitutionImpl
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.mock.ScenarioStub
import io.ralraro.test.fixtures.FixtureExecutionMetadata
import io.ralraro.test.fixtures.FixtureScenarioType
import io.ralraro.test.fixtures.OpenAPIFixtureExecutor
import io.ralraro.test.handlers.ResponseHandlerProvider
import io.ralraro.test.handlers.ResponseHandlingResult
import io.ralraro.test.interceptor.ContractTestInterceptor
import io.ralraro.test.interceptor.InterceptResult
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
 * An example's `before` and `after` fixtures run around the exchange through the [OpenAPIFixtureExecutor], and the
 * [ContractTestInterceptor]s (both found with [ServiceLoader]) resolve the request's lookups from the substitution
 * the fixtures leave and update it from the response.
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
        val example = scenario.exampleRow?.scenarioStub
        val before = runFixtures(example, "before", SubstitutionImpl.empty())
        if (before?.result is Result.Failure) return ContractTestOutcome(before.result.updateScenario(scenario), null, null)
        var substitution = before?.substitution ?: SubstitutionImpl.empty()
        val outcome = exchange(testExecutor, substitution) { substitution = it }
        val after = runFixtures(example, "after", substitution)
        return if (after?.result is Result.Failure && outcome.result.isSuccess()) outcome.copy(result = after.result.updateScenario(scenario)) else outcome
    }

    private fun runFixtures(example: ScenarioStub?, key: String, substitution: Substitution): FixtureExecutionDetails? {
        val fixtures = (example?.data?.jsonObject?.get(key) as? JSONArrayValue)?.list ?: return null
        val metadata = FixtureExecutionMetadata(if (scenario.isNegative) FixtureScenarioType.NEGATIVE else FixtureScenarioType.POSITIVE)
        return fixtureExecutors.firstOrNull()?.execute(example.nameOrFileName.orEmpty(), fixtures, key, metadata, substitution, JSONObjectValue())
    }

    private fun exchange(testExecutor: TestExecutor, substitution: Substitution, updateSubstitution: (Substitution) -> Unit): ContractTestOutcome {
        val request = try {
            interceptors.fold(scenario.generateHttpRequest(feature.flagsBased)) { request, interceptor ->
                when (val result = interceptor.updateRequest(scenario, originalScenario, request, substitution)) {
                    is InterceptResult.Processed -> result.value.unwrapOrContractException()
                    InterceptResult.PassThrough -> request
                }
            }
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

        try {
            interceptors.fold(substitution) { current, interceptor ->
                when (val result = interceptor.updateSubstitution(scenario, originalScenario, response, current)) {
                    is InterceptResult.Processed -> result.value.unwrapOrContractException()
                    InterceptResult.PassThrough -> current
                }
            }.let(updateSubstitution)
        } catch (e: Throwable) {
            return ContractTestOutcome(Result.Failure(exceptionCauseMessage(e)).updateScenario(scenario), request, response)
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
        val fixtureExecutors: List<OpenAPIFixtureExecutor> by lazy { ServiceLoader.load(OpenAPIFixtureExecutor::class.java).toList() }
        val interceptors: List<ContractTestInterceptor> by lazy { ServiceLoader.load(ContractTestInterceptor::class.java).toList() }
    }
}
