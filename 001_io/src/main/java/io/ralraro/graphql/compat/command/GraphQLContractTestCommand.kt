/*
 * Runs the GraphQL contract test class through the JUnit Platform launcher as a picocli subcommand
 * and returns its failure count as the exit code. Command-line values are packed into a
 * GraphQLTestSettings and published via GraphQLContractTestRunner.settingsHolder before the
 * launcher starts, and a GraphQLTestExecutionListener collects the results.
 */
package io.ralraro.graphql.compat.command

import io.ralraro.core.log.logger
import io.ralraro.graphql.files.isGraphQlFile
import io.ralraro.graphql.report.GraphQLContractTestRunner
import io.ralraro.graphql.report.GraphQLTestSettings
import io.ralraro.license.core.cli.Category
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
    description = ["Run contract test for graphQL server"],
)
@Category("GraphQL")
class GraphQLContractTestCommand(private val reportOptions: InsightsReportOptions) : Callable<Int> {

    /**
     * Positional paths, zero or more; with none given the list stays empty.
     */
    @CommandLine.Parameters(description = ["Contract file paths"], arity = "0..*")
    private var contractPaths: List<String> = ArrayList()

    @CommandLine.Option(names = ["--host"], required = false, description = ["Host for the graphQL server"], defaultValue = "0.0.0.0")
    var host: String = "0.0.0.0"

    /**
     * picocli applies the defaultValue 9000 when --port is absent, so the 0 initializer only holds
     * before parsing.
     */
    @CommandLine.Option(names = ["--port"], required = false, description = ["Port for the graphQL server"], defaultValue = "9000")
    var port: Int = 0

    private val testListener = GraphQLTestExecutionListener()

    private fun isContractFile(file: File): Boolean = file.isGraphQlFile()

    fun runTests(): Int {
        return try {
            // An empty path list is passed as null, while a non-empty one is filtered to GraphQL
            // files; if every path fails that check the result is an empty list, not null.
            GraphQLContractTestRunner.settingsHolder.set(
                GraphQLTestSettings(
                    port,
                    host,
                    contractPaths.takeIf { it.isNotEmpty() }?.filter { isContractFile(File(it)) },
                    insightsReportOptions = reportOptions
                )
            )

            val launcher = LauncherFactory.create()
            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(GraphQLContractTest::class.java))
                .build()
            launcher.discover(request)
            // Registered before execute so it observes every test result of this run, which
            // failureCount then reports.
            launcher.registerTestExecutionListeners(testListener)
            launcher.execute(request)

            testListener.failureCount()
        } catch (e: Throwable) {
            // Any throwable from setup or execution is logged and turned into exit code 1.
            logger.log(e, "Error during test execution")
            1
        } finally {
            testListener.failureCount()
        }
    }

    /**
     * picocli invokes this after binding options, so host, port and contractPaths are already set.
     */
    override fun call(): Int {
        return runTests()
    }
}
