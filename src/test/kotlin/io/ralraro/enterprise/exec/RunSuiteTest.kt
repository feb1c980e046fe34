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
import org.junit.jupiter.api.condition.EnabledIfSystemProperty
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
 * `run-suite` through the program's command line (with the Insights report options), and a JUnit
 * class implementing [RalraroContractTest], both on a generated config whose mock serves the specification its tests target.
 */
class RunSuiteTest {
    @TempDir
    lateinit var dir: File

    private val port = ServerSocket(0).use { it.localPort }

    private val reportDir get() = File(dir, "reports")

    /**
     * Runs [block] with CONFIG_FILE_PATH on the config that `config generate` writes for pets.yaml tested on loopback
     * and mocked there as a dependency, its reports going to [reportDir].
     */
    private fun <T> withConfig(block: () -> T): T {
        val spec = File(javaClass.getResource("/openapi/pets.yaml")!!.toURI()).copyTo(File(dir, "pets.yaml"))
        val config = File(dir, "ralraro.yaml")
        val url = "http://127.0.0.1:$port"
        val generate = arrayOf("config", "generate", "--system-under-test=${spec.path}", "--system-under-test-url=$url", "--dependency=${spec.path}=$url", "-o", config.path)
        assertEquals(0, CommandLineFactory.createCommandLine().execute(*generate))
        config.writeText(config.readText().replace(Regex("outputDirectory: .*"), "outputDirectory: \"${reportDir.path}\""))
        System.setProperty("CONFIG_FILE_PATH", config.path)
        try {
            return block()
        } finally {
            System.clearProperty("CONFIG_FILE_PATH")
        }
    }

    @Test
    fun `run-suite starts the mock, runs the tests against it, reports each test and the mock's usage in CTRF and HTML, and stops the mock`() {
        val refusedSends = ReportTracker.instance.skipped.size

        val code = withConfig { CommandLineFactory.createCommandLine().execute("run-suite", "--repo-id", "pets", "--branch-name", "main") }

        assertEquals(0, code)
        val inventory = ReportCollector("test", reportDir.toPath()).buildSummary()
        assertTrue(inventory.isUsable, inventory.diagnostics.toString())
        assertEquals(listOf(6, 0), listOf(inventory.executedTests, inventory.failedTests))
        val ctrf = ObjectMapper().readTree(File(inventory.artifacts.single().ctrfPath))
        // The generated config's resiliencyTests: all adds the negative tests of POST /pets.
        val (negative, positive) = ctrf["results"]["tests"].map { it["name"].asText() }.partition { "-ve POST /pets" in it }
        assertEquals(listOf("Scenario: GET /pets/{id} -> 200 (application/json)", "Scenario: POST /pets (application/json) -> 201 (application/json)"), positive)
        assertEquals(4, negative.size)
        val mockUsage = ReportCollector("mock", reportDir.toPath()).buildSummary()
        assertTrue(mockUsage.isUsable, mockUsage.diagnostics.toString())
        // Both reports went to Insights with the options given, and the licence check refused them.
        assertEquals(listOf("MOCK", "TEST"), ReportTracker.instance.skipped.drop(refusedSends).map { it.substringBefore(":") }.sorted())
        assertThrows<ConnectException> { Socket("127.0.0.1", port).close() }
    }

    @Test
    fun `with no --filter, run-suite runs only the tests the config's filter selects`() {
        val code = withConfig {
            val setFilter = arrayOf("config", "update", "set-filter", "--config=${File(dir, "ralraro.yaml").path}", "--system-under-test", "--filter=METHOD='GET'")
            assertEquals(0, CommandLineFactory.createCommandLine().execute(*setFilter))
            CommandLineFactory.createCommandLine().execute("run-suite")
        }

        assertEquals(0, code)
        val ctrf = ObjectMapper().readTree(File(reportDir, "test/ctrf/ctrf-report.json"))
        assertEquals(listOf("Scenario: GET /pets/{id} -> 200 (application/json)"), ctrf["results"]["tests"].map { it["name"].asText() })
    }

    /** Run by the test below only (a test-class filter that picks nested classes skips it: no config is set then). */
    @EnabledIfSystemProperty(named = "CONFIG_FILE_PATH", matches = ".+")
    class PetsSuite : RalraroContractTest

    @Test
    fun `a JUnit class implementing RalraroContractTest starts the config's mock and runs the contract tests against it`() {
        val summary = SummaryGeneratingListener()
        withConfig {
            LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().selectors(selectClass(PetsSuite::class.java)).build(), summary)
        }
        val result = summary.summary
        assertEquals(listOf(6L, 0L, 0L), listOf(result.testsSucceededCount, result.testsFailedCount, result.containersFailedCount), result.failures.map { it.exception }.toString())
        assertTrue(File(reportDir, "test/ctrf/ctrf-report.json").isFile)
        assertThrows<ConnectException> { Socket("127.0.0.1", port).close() }
    }
}
