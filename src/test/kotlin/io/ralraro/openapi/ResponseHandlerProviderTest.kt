/*
 * Finds DefaultResponseHandlerProvider among the ResponseHandlerProvider services and checks the
 * last handler it returns for a scenario backed by the example file create_order.json. That
 * handler takes only scenarios carrying an example, and it compares the actual status with the
 * example's status. On a mismatch it stops the test with a report naming the file; otherwise the
 * test continues.
 */
package io.ralraro.openapi

import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.Row
import io.ralraro.enterprise.retry.DefaultResponseHandlerProvider
import io.ralraro.mock.ScenarioStub
import io.ralraro.test.TestExecutor
import io.ralraro.test.handlers.ResponseHandlerProvider
import io.ralraro.test.handlers.ResponseHandlingResult
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.ServiceLoader

class ResponseHandlerProviderTest {
    /**
     * Answers 200 to every request.
     */
    private val executor = object : TestExecutor {
        override fun execute(request: HttpRequest): HttpResponse = HttpResponse(200)
    }

    @Test
    fun `the provider loads and its imported-example handler stops a test whose status differs from the example file`() {
        // first throws NoSuchElementException when no loaded provider is a
        // DefaultResponseHandlerProvider, so a missing service registration fails the test here.
        val provider = ServiceLoader.load(ResponseHandlerProvider::class.java).first { it is DefaultResponseHandlerProvider }
        val example = ScenarioStub(response = HttpResponse(201), filePath = "create_order.json")
        val scenario = Scenario(exampleRow = Row(name = "create_order", scenarioStub = example))
        // The test relies on the imported-example handler being last in the returned list.
        val imported = provider.handlersFor(Feature(name = "orders"), scenario).last()

        // A bare Scenario has no example row, so the handler declines it whatever the status.
        assertFalse(imported.canHandle(HttpResponse(500), Scenario()))
        assertTrue(imported.canHandle(HttpResponse(500), scenario))
        // The example says 201 and the response is 500, so the handler returns Stop with a report
        // naming create_order.json; the matching 201 below gives Continue.
        val stopped = imported.handle(HttpRequest("POST", "/orders"), HttpResponse(500), scenario, executor)
        assertTrue(stopped is ResponseHandlingResult.Stop && "create_order.json" in stopped.result.reportString())
        val passed = imported.handle(HttpRequest("POST", "/orders"), HttpResponse(201), scenario, executor)
        assertTrue(passed is ResponseHandlingResult.Continue)
    }
}
