package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.execution.InputContext
import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.arazzo.internal.execution.WorkflowExecutor
import io.ralraro.arazzo.internal.report.ApiInformation
import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.report.CoverageReportGenerator
import io.ralraro.arazzo.internal.report.MermaidFlowchart
import io.ralraro.arazzo.internal.report.computeStatistics
import io.ralraro.core.RalraroConfig
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Result
import io.ralraro.core.value.StringValue
import io.ralraro.reporter.model.TestResult
import io.ralraro.stub.HttpStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.opentest4j.TestAbortedException
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * W1 from behind the licence check (WorkflowExecutor checks the licence, then calls step.execute):
 * an Arazzo workflow's HTTP steps run against an OpenAPI mock of their source description, and
 * the run's HTML report is written.
 */
class WorkflowStepRunTest {
    private val dir = File("src/test/resources/arazzo/workflow-test")

    @Test
    fun `http steps call the mock, judge the success criteria, store the outputs and are reported`() {
        val port = ServerSocket(0).use { it.localPort }
        val feature = OpenApiSpecification.fromFile(File(dir, "pets.yaml").path).toFeature()
        HttpStub(feature, "localhost", port).use {
            val settings = ArazzoSettings(baseUrls = mapOf("pets" to "http://localhost:$port"))
            val arazzoFile = File(dir, "pets.arazzo.yaml")
            val workflow = ArazzoSpecLoader.loadFromText(arazzoFile.readText(), arazzoFile, settings).toSpecification().workflows.single()
            val (getPet, expectMissing) = workflow.steps

            val found = getPet.execute(workflow, WorkflowContext(), settings)
            val missing = expectMissing.execute(workflow, WorkflowContext(), settings)

            assertInstanceOf(Result.Success::class.java, found.result)
            val petName = found.updatedStore.lookupValue("\$steps.getPet.outputs.petName", "fetchPet")
            assertTrue(petName is StringValue && petName.string.isNotEmpty())
            // The mock answers 200, so the 404 criterion fails the second step.
            assertInstanceOf(Result.Failure::class.java, missing.result)

            // The run's HTML report lists each step with its result.
            val records = listOf(found to "getPet", missing to "expectMissing").map { (result, name) ->
                ArazzoTestResultRecord(InputContext("default"), result, name, specId = arazzoFile.path)
            }
            val reportDir = Files.createTempDirectory("arazzo-report").toFile()
            System.setProperty("ARAZZO_REPORT_DIR", reportDir.path)
            try {
                CoverageReportGenerator(RalraroConfig(), emptyList(), 0, 1, operations = records).publishReports()
            } finally {
                System.clearProperty("ARAZZO_REPORT_DIR")
            }
            val html = File(reportDir, "index.html").readText()
            assertTrue("expectMissing" in html && "rejected" in html, html)
            reportDir.deleteRecursively()
        }
    }

    @Test
    fun `a step run in two contexts is missed only when no run covered it`() {
        val api = ApiInformation("pets", "http", "http://localhost", "pets.yaml")
        val records = listOf(TestResult.NotCovered, TestResult.Success).map {
            ArazzoTestResultRecord(specId = "s", inputContext = InputContext("default"), workflow = "fetchPet", step = "getPet", testDescription = "",
                testResult = it, result = Result.Success(), apiInformation = api, isForInputAssert = false, context = emptyMap())
        }
        assertEquals(0, computeStatistics(records).missedStepsCount)
    }

    @Test
    fun `a goto to another workflow links to that workflow's node in the diagram`() {
        val arazzoFile = File(dir, "pets.arazzo.yaml")
        val text = arazzoFile.readText() + "\n  - workflowId: again\n    steps:\n      - stepId: back\n        operationId: getPet\n" +
            "        onSuccess:\n          - name: toFetch\n            type: goto\n            workflowId: fetchPet\n"
        val spec = ArazzoSpecLoader.loadFromText(text, arazzoFile).toSpecification()
        val chart = MermaidFlowchart(document = spec, records = emptyList()).toMermaid()
        assertTrue("-. True .-> ${MermaidFlowchart.idOf("fetchPet")}\n" in chart, chart)
    }

    @Test
    fun `a failed dependsOn join fails its own test and the steps after it are reported as skipped`() {
        val text = """
            arazzo: 1.0.0
            info:
              title: Fork and join
              version: 1.0.0
            sourceDescriptions:
              - name: orders
                url: orders.yaml
                type: openapi
              - name: events
                url: events.asyncapi.yaml
                type: asyncapi
            workflows:
              - workflowId: forkAndJoin
                steps:
                  - stepId: announce
                    operationId: ${'$'}sourceDescriptions.events.publishOrderPlaced
                    action: receive
                  - stepId: createOrder
                    operationId: ${'$'}sourceDescriptions.orders.createOrder
                    dependsOn: [announce]
                  - stepId: getOrder
                    operationId: ${'$'}sourceDescriptions.orders.getOrder
        """.trimIndent()
        val arazzoFile = File("src/test/resources/arazzo/shop/notify.arazzo.yaml")
        val workflow = ArazzoSpecLoader.loadFromText(text, arazzoFile).toSpecification().workflows.single().withResolvedSteps()
        val tests = WorkflowExecutor(listOf(workflow), specification = InputContext("default")).generateTests { _, _ -> }.iterator()

        // The receive step is forked, and the fork fails (here its licence is refused), so the
        // join of the step that depends on it fails.
        assertThrows(TestAbortedException::class.java) { tests.next().executable.execute() }
        val (join, skipped) = tests.asSequence().toList()
        assertTrue("'createOrder'" in join.displayName, join.displayName)
        val failure = assertThrows(AssertionError::class.java) { join.executable.execute() }
        assertTrue("Async tests join failed" in failure.message.orEmpty(), failure.message)
        assertTrue("'getOrder'" in skipped.displayName, skipped.displayName)
        assertThrows(TestAbortedException::class.java) { skipped.executable.execute() }
    }
}
