package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.config.ArazzoSettings
import io.ralraro.arazzo.internal.execution.InputContext
import io.ralraro.arazzo.internal.execution.WorkflowContext
import io.ralraro.arazzo.internal.report.ArazzoTestResultRecord
import io.ralraro.arazzo.internal.report.CoverageReportGenerator
import io.ralraro.core.RalraroConfig
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Result
import io.ralraro.core.value.StringValue
import io.ralraro.stub.HttpStub
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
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
}
