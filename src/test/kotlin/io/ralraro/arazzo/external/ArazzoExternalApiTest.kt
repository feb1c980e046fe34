package io.ralraro.arazzo.external

import io.ralraro.arazzo.WorkflowTest
import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.report.MermaidFlowchart
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.license.core.LicenseNotFoundException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertDoesNotThrow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** W6-W8, W10 and W11: the public calls of io.ralraro.arazzo.external on one workflow with an OpenAPI and an AsyncAPI source. */
class ArazzoExternalApiTest {
    private val dir = File("src/test/resources/arazzo/shop")
    private val shop = File(dir, "shop.arazzo.yaml")

    @AfterEach
    fun clearSettings() = ArazzoContractTests.threadContextLocal.remove()

    @Test
    fun `parse, servers and the mermaid skeleton describe the workflow`() {
        val notify = File(dir, "notify.arazzo.yaml")
        val parsed = parseArazzoFromFile(notify).single()
        assertEquals("orderAndNotify", parsed.workflowId)
        assertEquals(listOf("createOrder" to "OpenAPI", "announce" to "AsyncAPI"), parsed.steps.map { it.stepId to it.specificationType })

        // Mock settings put a configured base URL ahead of the spec's servers.
        setWorkflowMockSettings(sourceNameToBaseUrl = mapOf("orders" to "http://localhost:18080"))
        val servers = getWorkflowServers(notify).associateBy { it.apiName }
        assertEquals("configured" to "http://localhost:18080", servers.getValue("orders").servers.first())
        assertEquals("local" to "kafka://localhost:9092", servers.getValue("events").servers.first())
        assertEquals(File(dir, "events.asyncapi.yaml").canonicalFile, servers.getValue("events").specFile.canonicalFile)

        val mermaid = generateSkeletonMermaid(shop)
        assertTrue(mermaid.startsWith("flowchart TD") && "createOrder" in mermaid && "getOrder" in mermaid && "-. onSuccess .->" in mermaid, mermaid)
    }

    @Test
    fun `the mermaid skeleton draws a goto to the step of its own workflow when another workflow has the same stepId`(@TempDir out: File) {
        File(dir, "orders.yaml").copyTo(File(out, "orders.yaml"))
        fun workflow(id: String, extra: String = "") =
            "  - workflowId: $id\n    steps:\n      - stepId: fetch\n        operationId: createOrder\n$extra"
        val spec = File(out, "twice.arazzo.yaml").apply {
            writeText(
                "arazzo: 1.0.0\ninfo:\n  title: Twice\n  version: 1.0.0\nsourceDescriptions:\n  - name: orders\n    url: orders.yaml\n    type: openapi\nworkflows:\n" +
                    workflow("first") + workflow("second", "      - stepId: again\n        operationId: createOrder\n        onSuccess:\n          - name: back\n            type: goto\n            stepId: fetch\n")
            )
        }
        val mermaid = generateSkeletonMermaid(spec)
        assertTrue("${MermaidFlowchart.tripleId("second", "again", "back")} -. True .-> ${MermaidFlowchart.pairId("second", "fetch")}\n" in mermaid, mermaid)
    }

    @Test
    fun `a flow made from the spec saves back to a valid spec and names the step outputs`(@TempDir out: File) {
        val inputs = parsedJSON(File(dir, "shop.arazzo_input.json").readText())
        val flow = specificationToFlow(shop.readText(), inputs, dir)

        val data = flowToSpecification(flow, dir)
        assertEquals("placeAndFetch.arazzo.yaml", data.possibleSpecFile.name)
        assertEquals(inputs, data.inputJson)

        File(dir, "orders.yaml").copyTo(File(out, "orders.yaml"))
        val saved = saveFlowToFile(flow, out).possibleSpecFile
        assertTrue(File(out, "placeAndFetch.arazzo_input.json").isFile)
        val result = validateArazzoSpecification(saved)
        assertTrue(result.isSuccess(), result.reportString())

        val outputs = discoverWorkflowOutputFields(flow, dir)
        assertTrue(""""stepId":"createOrder","stepType":"openapi","root":"${'$'}response.body","fields":[{"type":"object","children":[{"name":"id","type":"integer"}""" in outputs, outputs)

        // Generating a workflow is licensed per step; the stand-in licence refuses.
        assertThrows(LicenseNotFoundException::class.java) { generateWorkflow(flow, dir) }
    }

    @Test
    fun `the spec and the inputs are validated`() {
        assertTrue(validateArazzoSpecification(shop).isSuccess())
        val bad = validateArazzoSpecification(File(dir, "bad.arazzo.yaml"))
        assertFalse(bad.isSuccess())
        assertTrue("noSuchStep" in bad.reportString(), bad.reportString())

        fun inputs(quantity: String) = parsedJSON("""{"placeAndFetch": {"DEFAULT": {"item": "pen", "quantity": $quantity}}}""") as JSONObjectValue
        assertTrue(validateInputs(shop, inputs("3")).isSuccess())
        val wrongType = validateInputs(shop, inputs("\"many\""))
        assertTrue(!wrongType.isSuccess() && "quantity" in wrongType.reportString(), wrongType.reportString())
    }

    @Test
    fun `the workflow mock is licensed before it serves`() {
        val events = mutableListOf<WorkflowMockEvent>()
        val mock = WorkflowMock(shop, null, listOf(object : WorkFlowMockHook {
            override fun onEvent(event: WorkflowMockEvent) { events.add(event) }
        }))
        mock.use {
            assertThrows(LicenseNotFoundException::class.java) { it.start() }
            assertFalse(it.isReady())
        }
        assertTrue(events.isEmpty())
    }

    @Test
    fun `test settings choose the workflows WorkflowTest runs, each step licensed before it runs`() {
        setWorkflowTestSettings(contractPaths = "${shop.path},${File(dir, "orders.yaml").path}")
        val tests = WorkflowTest().test().iterator()
        val first: DynamicTest = tests.next()
        assertEquals("Step 'createOrder' in workflow 'placeAndFetch' for scenario 'DEFAULT'", first.displayName)
        assertThrows(LicenseNotFoundException::class.java) { first.executable.execute() }
    }

    @Test
    fun `a run whose only step was refused ends without a report exception`() {
        setWorkflowTestSettings(contractPaths = "src/test/resources/arazzo/parcels/parcels.arazzo.yaml")
        val workflowTest = WorkflowTest()
        assertThrows(LicenseNotFoundException::class.java) { workflowTest.test().iterator().next().executable.execute() }
        assertDoesNotThrow { workflowTest.report() }
    }

    @Test
    fun `a step whose operationId the source lacks fails validation without throwing`() {
        val result = validateArazzoSpecification(File("src/test/resources/arazzo/parcels/unknown-op.arazzo.yaml"))
        assertTrue(!result.isSuccess() && "followParcel" in result.reportString(), result.reportString())
    }
}
