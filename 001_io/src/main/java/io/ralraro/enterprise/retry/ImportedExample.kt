package io.ralraro.enterprise.retry

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Result
import io.ralraro.core.Scenario
import io.ralraro.test.TestExecutor
import io.ralraro.test.handlers.ResponseHandler
import io.ralraro.test.handlers.ResponseHandlingResult

/**
 * `ImportedExample` handles the responses of tests built from an imported (external) example file:
 * when the status of the actual response is not the one the example expects, the test stops with a
 * failure that names the example file; otherwise the response goes on unchanged.
 */
internal class ImportedExample(
    private val feature: Feature,
    private val scenario: Scenario,
) : ResponseHandler {

    override fun canHandle(response: HttpResponse, scenario: Scenario): Boolean {
        val example = scenario.exampleRow?.scenarioStub ?: return false
        return example.response.status != 0
    }

    override fun handle(
        request: HttpRequest,
        response: HttpResponse,
        testScenario: Scenario,
        testExecutor: TestExecutor
    ): ResponseHandlingResult {
        val example = testScenario.exampleRow?.scenarioStub ?: return ResponseHandlingResult.Continue(response)
        val expectedStatus = example.response.status
        if (response.status == expectedStatus) return ResponseHandlingResult.Continue(response)
        val source = example.filePath ?: example.name ?: testScenario.exampleName ?: "imported example"
        return ResponseHandlingResult.Stop(
            Result.Failure("Expected status $expectedStatus from $source, got ${response.status}").updateScenario(testScenario),
            response
        )
    }
}
