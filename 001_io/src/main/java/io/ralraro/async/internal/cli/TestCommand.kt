package io.ralraro.async.internal.cli

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.insights.report.ReportSetup
import io.ralraro.core.log.logger
import io.ralraro.core.log.withAgentConsoleLogger
import io.ralraro.reporter.commands.InsightsReportOptions
import java.io.File
import java.util.concurrent.Callable
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine

@CommandLine.Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Runs contract test for async messaging protocols"],
)
/**
 * Picocli command that runs the async contract tests through the JUnit Platform and returns the
 * exit code from the result listener. Its options reach the runner only as system properties.
 */
class TestCommand(private val reportOptions: InsightsReportOptions, private val useAgentLogger: Boolean = false) : Callable<Int> {
    @CommandLine.Option(names = ["--examples"], required = false, description = ["Directory in which examples may be found"])
    var examplesDir: String? = null

    @CommandLine.Option(names = ["--reply-timeout"], required = false, description = ["Maximum time in milliseconds to wait for a reply message on the reply topic"], defaultValue = "10000")
    var replyTimeout = 10000L

    @CommandLine.Option(names = ["--subscriber-readiness-wait-time"], required = false, description = ["Time in milliseconds to wait for subscriber to be ready"], defaultValue = "0")
    var subscriberReadinessWaitTime = 0L

    @CommandLine.Option(names = ["--overlay"], required = false, description = ["Overlay file"])
    var overlayFile: File? = null

    fun execute(): Int {
        // With the agent logger flag, the whole run happens inside withAgentConsoleLogger.
        // Otherwise it uses the current logger.
        return if (useAgentLogger) withAgentConsoleLogger { runTests() } else runTests()
    }

    private fun runTests(): Int {
        val resultListener = TestResultListener()
        val config = ralraroConfig()
        try {
            ReportSetup.configure(reportOptions)

            // The overlay property is set only when --overlay is given. Without it, any existing
            // value is left untouched.
            overlayFile?.let { overlay ->
                System.setProperty("RALRARO_OVERLAY_FILE", overlay.absolutePath)
            }

            // Examples from the config take precedence over the --examples option
            val examples = config.examples.joinToString(",")
            // Config examples are joined with commas, e.g. ["a", "b"] gives "a,b". The --examples
            // option, or an empty string, is used only when the config lists none.
            val examplesDir = if (examples.isEmpty()) this.examplesDir ?: "" else examples

            // All properties are set before the launcher is created, and values are stored as
            // strings, e.g. the default reply timeout becomes "10000".
            System.setProperty("RALRARO_KAFKA_EXAMPLES_DIR", examplesDir)
            System.setProperty("RALRARO_ASYNC_REPLY_TIMEOUT", replyTimeout.toString())
            System.setProperty(
                "RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY",
                subscriberReadinessWaitTime.toString()
            )

            // Logs the value read back from the property, not the field.
            logExamplesDir()

            val launcher = LauncherFactory.create()
            val request =
                LauncherDiscoveryRequestBuilder
                    .request()
                    .selectors(DiscoverySelectors.selectClass(AsyncContractTestRunner::class.java))
                    .build()
            launcher.discover(request)
            // The listener is registered before execute so it sees every result that feeds
            // exitCode.
            launcher.registerTestExecutionListeners(resultListener)
            launcher.execute(request)
            return resultListener.exitCode()
        } catch (e: Throwable) {
            logger.log(e, "Error during test execution")
            return 1
        } finally {
            resultListener.exitCode()
        }
    }

    private fun logExamplesDir() {
        debugLogWithTag(
            "EXAMPLES_DIR is set as ${System.getProperty("RALRARO_KAFKA_EXAMPLES_DIR")}",
            ExecutionMode.TEST
        )
    }

    override fun call(): Int {
        return execute()
    }
}
