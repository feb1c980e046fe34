package io.ralraro.arazzo.internal.handler

import io.ralraro.arazzo.external.WorkFlowMockHook
import io.ralraro.arazzo.external.WorkflowMockEvent
import io.ralraro.arazzo.internal.condition.ConditionResolver
import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.examples.ExpressionEvaluation
import io.ralraro.arazzo.internal.examples.ExtendedContext
import io.ralraro.arazzo.internal.examples.IdentityCodec
import io.ralraro.arazzo.internal.examples.PartialExample
import io.ralraro.arazzo.internal.examples.StepExample
import io.ralraro.arazzo.internal.examples.StepRunner
import io.ralraro.arazzo.internal.execution.InputContexts
import io.ralraro.arazzo.internal.step.ArazzoSpecLoader
import io.ralraro.arazzo.internal.step.ArazzoStep
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.JSONObjectValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.util.concurrent.CopyOnWriteArrayList

/**
 * W2 from behind the licence check (ExampleGenerator checks the licence per step, then runs the
 * step runner): the examples generated for a two-step workflow chain in step order (the second
 * step's request carries the id the first step's answer gives), each answer is a complete response
 * of its operation, and the hooks learn which step each request played.
 */
class WorkflowMockOrderTest {
    private val arazzoFile = File("src/test/resources/arazzo/shop/shop.arazzo.yaml")
    private val inputFile = File("src/test/resources/arazzo/shop/shop.arazzo_input.json")

    private fun examples(loader: ArazzoSpecLoader): List<StepExample<ArazzoStep>> {
        val workflow = loader.toSpecification().workflows.single()
        val input = InputContexts(inputFile).contextsForWorkflows(listOf(workflow.workflowId)).single()
        val (_, partials) = workflow.steps.fold(ExtendedContext(workflow.workflowId, input) to emptyList<PartialExample<ArazzoStep>>()) { (context, partials), step ->
            StepRunner.create(workflow, step, ConditionResolver(evaluationContext = ExpressionEvaluation(context))).run(context, partials)
        }
        return partials.flatMap { it.toExamples(IdentityCodec.encode(workflow.workflowId, it.contextName, it.stepIds)) }
    }

    @Test
    fun `the mock answers the steps in order with complete responses`() {
        val port = ServerSocket(0).use { it.localPort }
        val loader = ArazzoSpecLoader.load(arazzoFile, ArazzoSettings(baseUrls = mapOf("orders" to "http://localhost:$port")))
        val examples = examples(loader)
        val getOrderPath = examples.filterIsInstance<StepExample.HttpExample>().single { it.step.stepId == "getOrder" }.mockData.requestElsePartialRequest().path!!
        val spec = LoadedArazzoMockSpec("shop", arazzoFile, inputFile, "shop", loader.toSpecification(), loader, examples)
        val events = CopyOnWriteArrayList<WorkflowMockEvent>()
        val hook = object : WorkFlowMockHook {
            override fun onEvent(event: WorkflowMockEvent) { events.add(event) }
        }
        val client = HttpClient.newHttpClient()
        fun send(method: String, path: String, body: String? = null): JSONObjectValue {
            val request = HttpRequest.newBuilder(URI("http://localhost:$port$path"))
                .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
                .header("Content-Type", "application/json").build()
            return parsedJSON(client.send(request, BodyHandlers.ofString()).body()) as JSONObjectValue
        }

        ArazzoMockRunner(spec, listOf(hook)).use { runner ->
            runner.startMocks()
            val created = send("POST", "/orders", """{"item": "book", "quantity": 2}""")
            val fetched = send("GET", getOrderPath)

            assertEquals(getOrderPath, "/orders/${created.jsonObject.getValue("id").toStringLiteral()}")
            assertEquals(setOf("id", "item", "status"), created.jsonObject.keys)
            assertEquals(setOf("id", "item", "status"), fetched.jsonObject.keys)
        }
        assertEquals(listOf("placeAndFetch" to "createOrder", "placeAndFetch" to "getOrder"), events.map { it.workflow to it.step })
    }
}
