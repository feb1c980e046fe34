package io.ralraro.studio

import io.ralraro.studio.StudioClient.call
import io.ralraro.studio.StudioClient.json
import io.ralraro.studio.StudioClient.withStudio
import org.junit.jupiter.api.Assertions.assertEquals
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
}
