// Stand-in for the missing shared library: application.TestCommand (written from its callers).
package application

import io.ralraro.core.configFilePath
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.test.ContractTestSettings
import io.ralraro.test.RalraroJUnitSupport
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.junit.platform.launcher.listeners.SummaryGeneratingListener
import picocli.CommandLine
import java.io.File
import java.io.PrintWriter
import java.util.concurrent.Callable

/**
 * Contract tests of OpenAPI specifications against a running service: the specifications given (else those of the
 * config file) are turned into tests, run on the JUnit platform through RalraroJUnitSupport. Exit code 0 when all pass.
 */
@CommandLine.Command(name = "test", mixinStandardHelpOptions = true, description = ["Run contract tests"])
class TestCommand(
    private val insightsReportOptions: InsightsReportOptionsWithConfig? = null,
    private val enableRecordMetrics: Boolean = false,
) : Callable<Int> {
    @CommandLine.Parameters(arity = "0..*", paramLabel = "<specification>", description = ["Specifications to test (default: those of the config file)"])
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(names = ["--testBaseURL", "--test-base-url"], description = ["Base URL of the service under test"])
    var testBaseURL: String? = null

    @CommandLine.Option(names = ["--host"], description = ["Host of the service under test, when no --testBaseURL is given (default: localhost)"])
    var host: String? = null

    @CommandLine.Option(names = ["--port"], description = ["Port of the service under test, when no --testBaseURL is given (default: 9000)"])
    var port: Int? = null

    @CommandLine.Option(names = ["--filter"], description = ["Filter expression selecting the tests to run, e.g. PATH='/pets' && METHOD='GET'"])
    var filter: String = ""

    @CommandLine.Option(names = ["--config"], description = ["Config file (default: the ralraro config file of the current directory)"])
    var configFile: String? = null

    @CommandLine.Option(names = ["--generative"], description = ["Also run generated (resiliency) tests"])
    var generative: Boolean = false

    @CommandLine.Option(names = ["--junitReportDir", "--report-dir"], description = ["Directory for the test reports (default: the config's report output directory, else build/reports/ralraro)"])
    var reportDirectory: String? = null

    override fun call(): Int {
        val config = configFile ?: insightsReportOptions?.configPath ?: configFilePath
        val baseURL = testBaseURL ?: if (host != null || port != null) "http://${host ?: "localhost"}:${port ?: 9000}" else null
        val specifications = contractPaths.map { File(it).canonicalPath }.joinToString(",").ifBlank { null }
        val settings = ContractTestSettings(
            baseURL,
            specifications,
            filter,
            config,
            generative,
            File(reportDirectory ?: loadRalraroConfigIfAvailableElseDefault(config).getReportDirPath("").toString()).canonicalPath,
            emptyList(),
            null,
            insightsReportOptions = insightsReportOptions,
        )

        val summary = SummaryGeneratingListener()
        val launcher = LauncherFactory.create()
        val request = LauncherDiscoveryRequestBuilder.request()
            .selectors(DiscoverySelectors.selectClass(RalraroJUnitSupport::class.java))
            .build()
        RalraroJUnitSupport.settingsStaging.set(settings)
        try {
            launcher.execute(request, summary)
        } finally {
            RalraroJUnitSupport.settingsStaging.remove()
        }

        // The failures and the summary line are printed by the contract execution listener as the tests run.
        val result = summary.summary
        if (enableRecordMetrics) result.printTo(PrintWriter(System.out, true))
        return if (result.testsFailedCount == 0L && result.containersFailedCount == 0L) 0 else 1
    }
}
