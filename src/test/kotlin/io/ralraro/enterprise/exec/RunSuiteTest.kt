package io.ralraro.enterprise.exec

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.enterprise.RalraroContractTest
import io.ralraro.enterprise.exec.internal.CommandLineFactory
import io.ralraro.enterprise.exec.internal.ctrf.ReportCollector
import io.ralraro.reporter.ReportTracker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket

/**
 * Jobs O1, O2 and P2: `run-suite` through the program's command line (with the Insights report options), and a JUnit
 * class implementing [RalraroContractTest], both on a config whose mock serves the specification that its tests target.
 */
class RunSuiteTest {
    @TempDir
    lateinit var dir: File

    private val port = ServerSocket(0).use { it.localPort }

    /** Runs [block] with CONFIG_FILE_PATH on a v2 config that mocks pets.yaml on loopback and tests pets.yaml there. */
    private fun <T> withConfig(block: () -> T): T {
        File(javaClass.getResource("/openapi/pets.yaml")!!.toURI()).copyTo(File(dir, "pets.yaml"))
        val config = File(dir, "ralraro.yaml")
        config.writeText(
            """
            version: 2
            contracts:
              - filesystem:
                  directory: .
                provides:
                  - baseUrl: http://127.0.0.1:$port
                    specs: [pets.yaml]
                consumes:
                  - host: 127.0.0.1
                    port: $port
                    specs: [pets.yaml]
            """.trimIndent()
        )
        System.setProperty("CONFIG_FILE_PATH", config.path)
        try {
            return block()
        } finally {
            System.clearProperty("CONFIG_FILE_PATH")
        }
    }

    @Test
    fun `run-suite starts the mock, runs the tests against it, writes a CTRF and HTML report naming each test, and stops the mock`() {
        val reports = ReportCollector("test").apply { clearReports() }
        val refusedSends = ReportTracker.instance.skipped.size

        val code = withConfig { CommandLineFactory.createCommandLine().execute("run-suite", "--repo-id", "pets", "--branch-name", "main") }

        assertEquals(0, code)
        val inventory = reports.buildSummary()
        assertTrue(inventory.isUsable, inventory.diagnostics.toString())
        assertEquals(listOf(2, 0), listOf(inventory.executedTests, inventory.failedTests))
        val ctrf = ObjectMapper().readTree(File(inventory.artifacts.single().ctrfPath))
        assertEquals(
            listOf("Scenario: GET /pets/{id} -> 200 (application/json)", "Scenario: POST /pets (application/json) -> 201 (application/json)"),
            ctrf["results"]["tests"].map { it["name"].asText() }
        )
        // The report went to Insights with the options given, and the licence check refused it.
        assertTrue(ReportTracker.instance.skipped.drop(refusedSends).any { it.startsWith("TEST:") }, ReportTracker.instance.skipped.toString())
        assertThrows<ConnectException> { Socket("127.0.0.1", port).close() }
    }

    class PetsSuite : RalraroContractTest

    @Test
    fun `a JUnit class implementing RalraroContractTest starts the config's mock and runs the contract tests against it`() {
        val summary = SummaryGeneratingListener()
        withConfig {
            LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().selectors(selectClass(PetsSuite::class.java)).build(), summary)
        }
        val result = summary.summary
        assertEquals(listOf(2L, 0L, 0L), listOf(result.testsSucceededCount, result.testsFailedCount, result.containersFailedCount), result.failures.map { it.exception }.toString())
        assertThrows<ConnectException> { Socket("127.0.0.1", port).close() }
    }
}
