/*
 * Runs the WorkflowTest JUnit class from the command line. Picocli fills the annotated fields from
 * the arguments, and call hands off to execute. execute copies the host, port, server choice,
 * contract paths and input file into JVM system properties, then builds one JUnit Platform
 * discovery request for WorkflowTest. It discovers and executes that request. Every property is
 * set before the launcher is created, so code reading them during the run sees this invocation's
 * values.
 */
package io.ralraro.arazzo.internal.cli.commands

import io.ralraro.arazzo.WorkflowTest
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.license.core.cli.Category
import io.ralraro.test.listeners.ContractExecutionListener
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File
import java.util.concurrent.Callable

@Command(
    name = "test",
    description = ["Test an arazzo specification"],
    versionProvider = ArazzoVersionProvider::class,
    mixinStandardHelpOptions = true
)
@Category(ArazzoCommandCategory.category)
class ArazzoTestCommand : Callable<Int> {

    /**
     * Takes zero or more positional paths. When any are given, they are joined with commas into
     * the contractPaths property. When none are given, that property is left as it was.
     */
    @Parameters(arity = "0..*", description = ["Arazzo Contract file paths"])
    var contractPaths: List<String> = emptyList()

    @Option(
        names = ["--input"], required = false, description = ["Path to input file, defaults to <spec>_input.json"]
    )
    /**
     * Optional input file. When it is absent, execute does not set ARAZZO_INPUT_FILE at all.
     */
    var inputFile: File? = null

    @Option(names = ["--host"], required = false, description = ["Host to connect to, defaults to localhost"])
    var host: String = "localhost"

    @Option(names = ["--port"], required = false, description = ["Port to connect to, defaults to 8080"])
    var port: Int = 9000

    @Option(names = ["--serverUrlIndex"], required = false, description = ["index of oas servers to use, defaults to 0"])
    var serverUrlIndex:Int = 0

    /**
     * When this stays null, the SERVER_NAME property is not touched.
     */
    @Option(names = ["--serverName"], required = false, description = ["name of async api server to use, defaults to first name"])
    var serverName:String? = null

    fun execute(): Int {
        try {
            System.setProperty("ARAZZO_HOST", host)
            System.setProperty("ARAZZO_PORT", port.toString())
            serverName?.let { System.setProperty("SERVER_NAME", it) }
            System.setProperty("SERVER_URL_INDEX", serverUrlIndex.toString())

            if (contractPaths.isNotEmpty()) {
                System.setProperty("contractPaths", contractPaths.joinToString(","))
            }

            if (inputFile != null) {
                // The exception is raised inside the try block, so the catch below logs it and
                // returns the failure code. It does not propagate to picocli.
                if (!(inputFile!!.exists())) throw ContractException("Input file not found", inputFile!!.canonicalPath)
                System.setProperty("ARAZZO_INPUT_FILE", inputFile!!.canonicalPath)
            }

            val launcher = LauncherFactory.create()
            val request = LauncherDiscoveryRequestBuilder.request().selectors(
                DiscoverySelectors.selectClass(WorkflowTest::class.java)
            ).build()

            // The same request object is used for both discovery and execution.
            launcher.discover(request)

            launcher.execute(request)
            // The process-level exit is left to ContractExecutionListener. If that call returns,
            // the command reports failure.
            ContractExecutionListener.exitProcess()
            return ExitCode.FAILURE.code
        } catch (e: Exception) {
            // Any exception from property setup, the file check or the launcher ends up here and
            // is turned into the failure code.
            logger.log(e)
            return ExitCode.FAILURE.code
        }
    }

    override fun call(): Int {
        return execute()
    }

}
