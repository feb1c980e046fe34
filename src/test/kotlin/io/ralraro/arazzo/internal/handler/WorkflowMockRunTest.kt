package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.examples.IdentityCodec
import io.ralraro.arazzo.internal.examples.StepExample
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.arazzo.internal.step.HttpStep
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.mock.ScenarioStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse.BodyHandlers
import java.util.concurrent.CopyOnWriteArrayList
import java.net.http.HttpRequest as JdkRequest

/**
 * W2 from behind the example generator: the workflow mock serves an HTTP step's example on the
 * step's source URL, and its hooks learn which workflow step the request belonged to.
 */
class WorkflowMockRunTest {
    private val arazzoFile = File("src/test/resources/arazzo/workflow-test/pets.arazzo.yaml")

    @Test
    fun `the mock answers with the step example and reports the matched step`() {
        val port = ServerSocket(0).use { it.localPort }
        val settings = ArazzoSettings(baseUrls = mapOf("pets" to "http://localhost:$port"))
        val loader = ArazzoSpecLoader.loadFromText(arazzoFile.readText(), arazzoFile, settings)
        val feature = loader.toSpecification()
        val getPet = feature.workflows.single().steps.first() as HttpStep
        val example = ScenarioStub(
            request = HttpRequest("GET", "/pets/7"),
            response = HttpResponse(200, """{"id": 7, "name": "Rex"}""", mapOf("Content-Type" to "application/json")),
            name = IdentityCodec.encode("fetchPet", "rex", listOf("getPet")),
        )
        val spec = LoadedArazzoMockSpec("pets", arazzoFile, arazzoFile, "pets", feature, loader, listOf(StepExample.HttpExample("rex", example, getPet)))
        val events = CopyOnWriteArrayList<WorkflowMockEvent>()
        val hook = object : WorkFlowMockHook {
            override fun onEvent(event: WorkflowMockEvent) { events.add(event) }
        }

        ArazzoMockRunner(spec, listOf(hook)).use { runner ->
            runner.startMocks()
            assertTrue(runner.isReady())
            val response = HttpClient.newHttpClient().send(JdkRequest.newBuilder(URI("http://localhost:$port/pets/7")).build(), BodyHandlers.ofString())

            assertEquals(200, response.statusCode())
            assertTrue("Rex" in response.body())
        }
        assertEquals(listOf("fetchPet" to "getPet"), events.map { it.workflow to it.step })
    }
}
