/*
 * Checks an Arazzo specification in one of two ways chosen by --loop-test. With the default true,
 * run starts a WorkflowMockServer from the spec and its input file and runs the WorkflowTest class
 * through the JUnit Platform launcher; with false, it loads the spec through
 * ArazzoSpecification.loadValidated and fails if ValueUtils reports errors. Options are passed on
 * as JVM system properties before either path runs.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.arazzo.WorkflowTest
import io.ralraro.arazzo.internal.async.ArazzoSpecification
import io.ralraro.arazzo.internal.async.ValueUtils
import io.ralraro.arazzo.internal.mock.WorkflowMockServer
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.license.core.cli.Category
import io.ralraro.test.listeners.ContractExecutionListener
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(name = "validate", mixinStandardHelpOptions = true, description = ["Validate arazzo specification"])
@Category("Arazzo commands")
class ValidateCommand : Callable<Int> {
    @CommandLine.Option(names = ["--spec-file"], description = ["Path to spec file"], required = true)
    lateinit var specFile: File

    @CommandLine.Option(names = ["--serverUrlIndex"], description = ["index of oas servers to use, defaults to 0"], required = false)
    var serverUrlIndex: Int = 0

    @CommandLine.Option(names = ["--serverName"], description = ["name of async api server to use, defaults to first name"], required = false)
    var serverName: String? = null

    @CommandLine.Option(names = ["--input"], description = ["Path to input file, defaults to <spec>_input.json"], required = false)
    var inputFile: File? = null

    /**
     * Defaults to true, so the loop test is the normal path and plain loading needs this option
     * set to false.
     */
    @CommandLine.Option(names = ["--loop-test"], description = ["Run loop test"], required = false, defaultValue = "true")
    var loopTest: Boolean = true

    @CommandLine.Option(names = ["--debug"], description = ["Enable debug logging"], required = false)
    var debug: Boolean = false

    override fun call(): Int {
        return run()
    }

    fun run(): Int {
        if (!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at ${specFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }
        System.setProperty("SERVER_URL_INDEX", this.serverUrlIndex.toString())
        // Unlike the test command, contractPaths here is set to exactly this spec's canonical
        // path.
        System.setProperty("contractPaths", specFile.canonicalPath)
        serverName?.let { System.setProperty("SERVER_NAME", it) }

        // Defaults to the spec name plus _input.json beside the spec, e.g. orders.arazzo.yaml
        // gives orders.arazzo_input.json; this check sits before the try, so a missing file leaves
        // run as a ContractException instead of an exit code.
        val input = (inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json"))
            .also {
                if (!it.exists()) throw ContractException("Input file not found", breadCrumb = it.canonicalPath)
                System.setProperty("ARAZZO_INPUT_FILE", it.canonicalPath)
            }

        try {
            if (loopTest) {
                return runLoopTest(specFile, input)
            }

            ArazzoSpecification.loadValidated(specFile)
            // Success needs loading not to throw and ValueUtils.hasErrors() to be false; a thrown
            // error is caught below and reported by its cause message.
            return if(!ValueUtils.hasErrors()) ExitCode.SUCCESS.code else ExitCode.FAILURE.code
        } catch (e: Throwable) {
            consoleLog("Arazzo Specification at ${specFile.nameWithoutExtension} has errors:\n")
            consoleLog(exceptionCauseMessage(e))
            return ExitCode.FAILURE.code
        }
    }

    private fun runLoopTest(specFile: File, inputFile: File): Int {
         // The mocks are started outside the try, so a start failure goes to the catch in run,
         // while once started the server is closed in finally whatever the tests return.
         val server = WorkflowMockServer(specFile, inputFile).apply {
            startMocks()
         }
        try {
            consoleLog("Running Loop test with ralraro Stub...")
            val launcher = LauncherFactory.create()

            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(WorkflowTest::class.java))
                .build()

            launcher.discover(request)
            launcher.execute(request)

            return ContractExecutionListener.exitCode()
        } catch(e: Throwable) {
            consoleLog("Error during test execution:\n")
            consoleLog(exceptionCauseMessage(e))
            return ExitCode.FAILURE.code
        }finally { server.close() }
    }
}
