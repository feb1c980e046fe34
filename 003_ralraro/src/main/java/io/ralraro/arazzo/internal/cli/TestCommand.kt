/*
 * Runs the WorkflowTest class through the JUnit Platform launcher after copying the command's
 * options into JVM system properties. run writes host, port, server index and the optional server
 * name, contract paths and input file, then discovers and executes the class and returns the exit
 * code reported by ContractExecutionListener. Any Exception along the way is logged and mapped to
 * the failure code.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.arazzo.WorkflowTest
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.license.core.cli.Category
import io.ralraro.test.listeners.ContractExecutionListener
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(name = "test", mixinStandardHelpOptions = true, description = ["Test an arazzo specification"])
@Category("Arazzo commands")
class TestCommand : Callable<Int> {
    @CommandLine.Parameters(description = ["Arazzo Contract file paths"], arity = "0..*")
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(names = ["--input"], description = ["Path to input file, defaults to <spec>_input.json"], required = false)
    var inputFile: File? = null

    @CommandLine.Option(names = ["--host"], description = ["Host to connect to, defaults to localhost"], required = false)
    var host: String = "localhost"

    @CommandLine.Option(names = ["--port"], description = ["Port to connect to, defaults to 8080"], required = false)
    var port: Int = 9000

    @CommandLine.Option(names = ["--serverUrlIndex"], description = ["index of oas servers to use, defaults to 0"], required = false)
    var serverUrlIndex: Int = 0

    @CommandLine.Option(names = ["--serverName"], description = ["name of async api server to use, defaults to first name"], required = false)
    var serverName: String? = null

    override fun call(): Int {
        return run()
    }

    fun run(): Int {
        try {
            System.setProperty("ARAZZO_HOST", host)
            System.setProperty("ARAZZO_PORT", "$port")
            // SERVER_NAME is only written when --serverName is given; otherwise any value already
            // set in this JVM stays in place.
            serverName?.let { System.setProperty("SERVER_NAME", it) }
            System.setProperty("SERVER_URL_INDEX", serverUrlIndex.toString())

            if (contractPaths.isNotEmpty()) {
                // Paths are joined with commas, so a.yaml and b.yaml become a.yaml,b.yaml; with no
                // paths the property is not touched.
                System.setProperty("contractPaths", contractPaths.joinToString(","))
            }

            inputFile?.also {
                // A missing input file is thrown here inside the try, so it ends in the logged
                // failure path instead of escaping run.
                if (!it.exists()) throw ContractException("Input file not found", breadCrumb = it.canonicalPath)
                System.setProperty("ARAZZO_INPUT_FILE", it.canonicalPath)
            }

            val launcher = LauncherFactory.create()

            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(WorkflowTest::class.java))
                .build()

            // Every property above is written before discover and execute are called on the same
            // request.
            launcher.discover(request)
            launcher.execute(request)

            return ContractExecutionListener.exitCode()
        } catch(e: Exception) {
            logger.log(e)
            return ExitCode.FAILURE.code
        }
    }
}
