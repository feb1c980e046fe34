package io.ralraro.studio

import io.ralraro.core.filters.ScenarioMetadata
import io.ralraro.core.filters.ScenarioMetadataFilter
import io.ralraro.studio.StudioClient.call
import io.ralraro.studio.StudioClient.json
import io.ralraro.studio.StudioClient.withStudio
import io.ralraro.studio.internal.core.studio.dto.TestDataRequest
import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.test.reports.TestExecutionResult
import io.ralraro.test.reports.TestReportListener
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
        val mockPort = StudioClient.freePort()
        withStudio(workspace) { base ->
            val started = json(call("POST", "$base/mock/start", mapOf("specPath" to spec.path, "port" to mockPort)).second)
            assertEquals(mockPort, started["port"].asInt())
            val (status, pet) = call("GET", "http://127.0.0.1:$mockPort/pets/5")
            assertEquals(200, status)
            assertTrue(json(pet)["name"].isTextual, pet)

            val request = mapOf("path" to spec.path, "testBaseUrl" to "http://127.0.0.1:$mockPort", "generative" to false, "exclusions" to emptyList<Any>(), "selections" to emptyList<Any>())
            val testId = json(call("POST", "$base/test", request).second)["id"].asText()
            assertEquals(200, call("POST", "$base/task/start", mapOf("id" to testId)).first)
            val operation = mapOf("path" to "/pets/{id}", "method" to "GET", "response" to "200", "responseContentType" to "application/json")
            val deadline = System.currentTimeMillis() + 30_000
            var result = call("POST", "$base/test/$testId", operation)
            while (result.first != 200 && System.currentTimeMillis() < deadline) {
                Thread.sleep(200)
                result = call("POST", "$base/test/$testId", operation)
            }
            assertEquals(200, result.first, result.second)
            assertTrue(result.second.contains("/pets/"), result.second)

            val mockId = started["eventId"].asText()
            assertEquals(200, call("POST", "$base/mock/stop", mapOf("id" to mockId)).first)
            assertEquals(400, call("POST", "$base/mock/stop", mapOf("id" to mockId)).first)
        }
    }

    @Test
    fun `an exclusion applies to every selection of a test request`() {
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
        val filter = ScenarioMetadataFilter.from(request.getSettings(workspace.path, listener, "ralraro.yaml").filter)
        assertTrue(filter.isSatisfiedBy(ScenarioMetadata(method = "GET", path = "/pets/{id}", statusCode = 200)))
        assertFalse(filter.isSatisfiedBy(ScenarioMetadata(method = "GET", path = "/pets/{id}", statusCode = 404)))
    }
}
