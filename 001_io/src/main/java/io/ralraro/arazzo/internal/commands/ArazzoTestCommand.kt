/*
 * Runs Arazzo workflow tests from the command line. Picocli fills the options, and the run stores
 * them in a thread-local TestRunContext. It then launches JUnit on WorkflowTest and returns the
 * exit code that ContractExecutionListener records. The context must be set before the launch,
 * because the test class reads it during execution. Any exception along the way is logged and
 * turned into the failure exit code.
 */
package io.ralraro.arazzo.internal.commands

import io.ralraro.arazzo.WorkflowTest
import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.execution.TestRunContext
import io.ralraro.core.log.logger
import io.ralraro.license.core.cli.Category
import io.ralraro.test.listeners.ContractExecutionListener
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Test one or more arazzo specifications in a single combined run"],
)
/**
 * Places this command under the shared Arazzo command group label.
 */
@Category(ArazzoCommandNames.COMMAND_GROUP)
class ArazzoTestCommand : Callable<Int> {
    /**
     * Optional; with no paths the context receives null instead of a joined path string.
     */
    @CommandLine.Parameters(description = ["Arazzo contract file paths"], arity = "0..*")
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(names = ["--host"], required = false, description = ["Host to connect to for fallback server, defaults to localhost"])
    var host: String = "localhost"

    @CommandLine.Option(names = ["--port"], required = false, description = ["Port to connect to for fallback server, defaults to 9000"])
    var port: Int = 9000

    @CommandLine.Option(names = ["--serverUrlIndex"], required = false, description = ["Index of OpenAPI servers to use when the spec defines multiple servers, defaults to 0"])
    var serverUrlIndex: Int = 0

    @CommandLine.Option(names = ["--serverName"], required = false, description = ["Name of AsyncAPI server to use, defaults to the first declared server"])
    var serverName: String? = null

    /**
     * Passed unchanged into the context as the source-name to base-URL properties.
     */
    @CommandLine.Option(names = ["--sourceNameToBaseUrl"], required = false, description = ["Map Arazzo sourceDescription name to base URL. Can be repeated, Example: --sourceNameToBaseUrl petstore=http://localhost:8080"])
    var sourceNameToBaseUrl: Map<String, String> = emptyMap()

    override fun call(): Int {
        return runWorkflowTests()
    }

    fun runWorkflowTests(): Int {
        try {
            // The JUnit-launched WorkflowTest reads its settings from this thread-local context
            ArazzoContractTests.threadContextLocal.set(
                TestRunContext(
                    internalContractPaths = contractPaths.takeIf { it.isNotEmpty() }?.joinToString(","),
                    internalServerUrl = "http://$host:$port",
                    internalServerUrlProperties = sourceNameToBaseUrl,
                    internalServerUrlIndex = serverUrlIndex,
                    internalServerName = serverName,
                )
            )

            // Discovery selects only the WorkflowTest class; the Arazzo paths reach it through the
            // context, not through selectors.
            val launcher = LauncherFactory.create()
            val request =
                LauncherDiscoveryRequestBuilder.request()
                    .selectors(DiscoverySelectors.selectClass(WorkflowTest::class.java))
                    .build()

            launcher.discover(request)
            launcher.execute(request)

            // The exit code comes from the listener's recorded outcome, because launcher.execute
            // returns nothing.
            return ContractExecutionListener.exitCode()
        } catch (exception: Exception) {
            logger.log(exception)
            return ExitCode.FAILURE.code
        }
    }
}
