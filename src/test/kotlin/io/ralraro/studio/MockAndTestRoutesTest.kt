/*
 * Exercises the Studio HTTP routes end to end through StudioClient. It starts a mock from a spec,
 * runs a contract test against it and reads back per-operation results, stops the mock, and runs a
 * config whose test entry enables all resiliency tests. withStudio serves the workspace and passes
 * in the base URL; call returns status and body, and json parses a body into a tree. Runs are
 * created by one route and only begin once their id is posted to task/start, so each test does
 * that before waiting for results. The last test builds a TestRequest directly and checks the
 * scenario filter its settings produce.
 */
package io.ralraro.studio

import io.ralraro.core.filters.ScenarioMetadata
import io.ralraro.core.filters.ScenarioMetadataFilter
import io.ralraro.studio.StudioClient.call
import io.ralraro.studio.StudioClient.json
import io.ralraro.studio.StudioClient.withStudio
import io.ralraro.studio.internal.core.studio.dto.TestDataRequest
import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.test.reports.TestExecutionResult
import io.ralraro.test.reports.TestReportListener
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** S8/S9: a mock started from Studio answers from its spec, and a Studio test run against it records its results. */
class MockAndTestRoutesTest {
    @TempDir
    lateinit var workspace: File

    @Test
    fun `starts a mock, tests it, reads the result and stops the mock`() {
        val spec = File(workspace, "petstore.yaml")
        spec.writeText(javaClass.getResource("/studio/validate/petstore.yaml")!!.readText())
        // The port is chosen up front so the test can call the mock directly.
        val mockPort = StudioClient.freePort()
        withStudio(workspace) { base ->
            val started = json(call("POST", "$base/mock/start", mapOf("specPath" to spec.path, "port" to mockPort)).second)
            // The start reply echoes the bound port and carries an eventId, used later to stop the
            // mock.
            assertEquals(mockPort, started["port"].asInt())
            val (status, pet) = call("GET", "http://127.0.0.1:$mockPort/pets/5")
            assertEquals(200, status)
            // The mock generates the pet for /pets/5, so only the type of name is checked, not its
            // value.
            assertTrue(json(pet)["name"].isTextual, pet)

            val request = mapOf("path" to spec.path, "testBaseUrl" to "http://127.0.0.1:$mockPort", "generative" to false, "exclusions" to emptyList<Any>(), "selections" to emptyList<Any>())
            val testId = json(call("POST", "$base/test", request).second)["id"].asText()
            // Creating the test only registers it; it runs once its id is posted to task/start.
            assertEquals(200, call("POST", "$base/task/start", mapOf("id" to testId)).first)
            val operation = mapOf("path" to "/pets/{id}", "method" to "GET", "response" to "200", "responseContentType" to "application/json")
            val deadline = System.currentTimeMillis() + 30_000
            // The result route answers with a status other than 200 until data for the operation
            // exists, so it is polled every 200 ms for up to 30 seconds.
            var result = call("POST", "$base/test/$testId", operation)
            while (result.first != 200 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200)
                result = call("POST", "$base/test/$testId", operation)
            }
            assertEquals(200, result.first, result.second)
            assertTrue(result.second.contains("/pets/"), result.second)

            val mockId = started["eventId"].asText()
            // The first stop succeeds; the second gets 400 because the id no longer names a
            // running mock.
            assertEquals(200, call("POST", "$base/mock/stop", mapOf("id" to mockId)).first)
            assertEquals(400, call("POST", "$base/mock/stop", mapOf("id" to mockId)).first)
        }
    }

    @Test
    fun `a config run adds the resiliency tests of a test entry whose suite is all`() {
        val spec = File(workspace, "pets.yaml")
        spec.writeText(
            """
            openapi: 3.0.0
            info:
              title: Pets
              version: "1.0"
            paths:
              /pets:
                post:
                  requestBody:
                    required: true
                    content:
                      application/json:
                        schema:
                          type: object
                          required: [name]
                          properties:
                            name:
                              type: string
                  responses:
                    "201":
                      description: Created
            """.trimIndent()
        )
        val mockPort = StudioClient.freePort()
        val config = File(workspace, "ralraro.yaml")
        // enable: all on the provides entry turns on resiliency tests, whose negative scenarios
        // carry -ve in their names, as the final assertion relies on.
        config.writeText(
            """
            version: 2
            contracts:
              - filesystem:
                  directory: .
                provides:
                  - specs: [pets.yaml]
                    config:
                      baseUrl: http://127.0.0.1:$mockPort
                      resiliencyTests:
                        enable: all
            """.trimIndent()
        )
        withStudio(workspace) { base ->
            assertEquals(200, call("POST", "$base/mock/start", mapOf("specPath" to spec.path, "port" to mockPort)).first)
            // Executing the config returns a run id; like a test, the run waits for task/start.
            val runId = json(call("POST", "$base/content/execute", mapOf("path" to config.path, "content" to "")).second)["id"].asText()
            runBlocking(Dispatchers.Default) {
                // As the browser does, each test entry the run announces is started once it is seen.
                val end = async(start = CoroutineStart.UNDISPATCHED) {
                    StudioServices.changeTracker().changes().first { change ->
                        val event = change.value
                        // Only events with id process carry test entries, so only their data is
                        // parsed to read type and id.
                        val process = if (event.id == "process") json(event.data) else null
                        // A TEST entry being announced, not removed, is started at once.
                        if (process?.get("type")?.asText() == "TEST" && process["remove"]?.asBoolean() != true) {
                            call("POST", "$base/task/start", mapOf("id" to process["id"].asText()))
                        }
                        // The wait ends at the first event for the run id that is not plain DATA,
                        // taken as the end of the run.
                        event.id == runId && event.type != StreamEventType.DATA
                    }
                }
                assertEquals(200, call("POST", "$base/task/start", mapOf("id" to runId)).first)
                // Fails if the run has not ended within 60 seconds.
                withTimeout(60_000) { end.await() }
            }
            // The run writes a CTRF report under test/ctrf in the workspace, and its results.tests
            // list is searched.
            val tests = json(File(workspace, "test/ctrf/ctrf-report.json").readText())["results"]["tests"]
            assertTrue(tests.any { it["name"].asText().contains("-ve") }, "$tests")
        }
    }

    @Test
    fun `an exclusion applies to every selection of a test request`() {
        // The exclusion for GET /pets/{id} 404 meets a selection of GET /pets/{id} with no status,
        // which would otherwise take every status.
        val request = TestRequest(
            "petstore.yaml", "http://localhost", false, exclusions = listOf(TestDataRequest("/pets/{id}", "GET", "404")),
            selections = listOf(TestDataRequest("/pets/{id}", "GET", null), TestDataRequest("/pets", "POST", "201"))
        )
        val listener = object : TestReportListener {
            override fun onActuator(enabled: Boolean) {}
            override fun onTestResult(result: TestExecutionResult) {}
            override fun onTestsComplete() {}
            override fun onPathCoverageCalculated(path: String, pathCoverage: Int) {}
        }
        // The filter text from the settings is parsed back into a ScenarioMetadataFilter so
        // scenarios can be tested against it.
        val filter = ScenarioMetadataFilter.from(request.getSettings(workspace.path, listener, "ralraro.yaml").filter)
        assertTrue(filter.isSatisfiedBy(ScenarioMetadata(method = "GET", path = "/pets/{id}", statusCode = 200)))
        // The same path and method pass at 200 but fail at 404, so the exclusion cuts into the
        // selection that has no status.
        assertFalse(filter.isSatisfiedBy(ScenarioMetadata(method = "GET", path = "/pets/{id}", statusCode = 404)))
    }
}
