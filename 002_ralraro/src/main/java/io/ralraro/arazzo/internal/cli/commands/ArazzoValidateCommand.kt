/*
 * Checks an Arazzo spec file in one of two ways: a loop test against a local runner, or static
 * validation. execute first confirms that the spec exists and publishes SERVER_URL_INDEX,
 * contractPaths, SERVER_NAME and ARAZZO_INPUT_FILE as system properties. It then branches. With
 * loopTest on, which is the default, runLoopTest starts a LoopTestRunner, runs WorkflowTest
 * through the JUnit launcher and always closes the runner afterwards. Otherwise the spec goes
 * through ArazzoDocument.SpecValidator, and the exit code depends on whether Either reports errors
 * afterwards.
 */
package io.ralraro.arazzo.internal.cli.commands

import io.ralraro.arazzo.WorkflowTest
import io.ralraro.arazzo.internal.async.ArazzoDocument
import io.ralraro.arazzo.internal.async.Either
import io.ralraro.arazzo.internal.handler.LoopTestRunner
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.license.core.cli.Category
import io.ralraro.test.listeners.ContractExecutionListener
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

@Command(
    name = "validate",
    description = ["Validate arazzo specification"],
    versionProvider = ArazzoVersionProvider::class,
    mixinStandardHelpOptions = true
)
@Category("Arazzo commands")
class ArazzoValidateCommand : Callable<Int> {
    @Option(
        names = ["--spec-file"], required = true, description = ["Path to spec file"]
    )
    /**
     * Declared lateinit because required = true makes picocli reject the command line before call
     * when this option is missing.
     */
    lateinit var specFile: File

    @Option(names = ["--serverUrlIndex"], required = false, description = ["index of oas servers to use, defaults to 0"])
    var serverUrlIndex:Int = 0

    @Option(names = ["--serverName"], required = false, description = ["name of async api server to use, defaults to first name"])
    var serverName:String? = null

    @Option(
        names = ["--input"], required = false, description = ["Path to input file, defaults to <spec>_input.json"]
    )
    var inputFile: File? = null

    /**
     * The default is true, so the loop test runs unless this option evaluates to false. Static
     * validation is reached only in that case.
     */
    @Option(names = ["--loop-test"], required = false, description = ["Run loop test"], defaultValue = "true")
    var loopTest: Boolean = true

    @Option(names = ["--debug"], required = false, description = ["Enable debug logging"])
    var debug: Boolean = false

    fun execute(): Int {
        // A missing spec is reported and returns failure before any system property is set.
        if (!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at ${specFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }


        System.setProperty("SERVER_URL_INDEX", serverUrlIndex.toString())
        System.setProperty("contractPaths", specFile.canonicalPath)

        if (serverName != null) System.setProperty("SERVER_NAME", serverName!!)

        // The default input file is derived from the spec's name minus its last extension. For
        // example, specs/flow.arazzo.yaml gives specs/flow.arazzo_input.json.
        val inputFile = inputFile ?: specFile.resolveSibling(specFile.nameWithoutExtension + "_input.json")

        // This check sits outside the try below. A missing input file therefore propagates out of
        // call instead of producing the "has errors" message.
        if (!inputFile.exists()) throw ContractException(
            "Input file not found", inputFile.canonicalPath
        )
        System.setProperty("ARAZZO_INPUT_FILE", inputFile.canonicalPath)

        try {
            // The loop test returns early, so SpecValidator is not run in this mode.
            if (loopTest) return runLoopTest(specFile, inputFile)

            ArazzoDocument.SpecValidator.validate(specFile)
            // The outcome comes from Either's error state after validate, not from a value
            // returned by validate.
            if (!Either.hasErrors()) return ExitCode.SUCCESS.code

            return ExitCode.FAILURE.code
        } catch (e: Throwable) {
            consoleLog("Arazzo Specification at ${specFile.nameWithoutExtension} has errors:\n")
            consoleLog(exceptionCauseMessage(e))
            return ExitCode.FAILURE.code
        }

    }

    /**
     * Starts the runner before the JUnit launcher is created, so the runner is active while
     * WorkflowTest executes.
     */
    private fun runLoopTest(specFile: File, inputFile: File?): Int {
        val loopTestRunner = LoopTestRunner(specFile, inputFile)
        loopTestRunner.start()
        try {
            consoleLog("Running Loop test with ralraro Stub...")

            val launcher = LauncherFactory.create()

            val request = LauncherDiscoveryRequestBuilder.request().selectors(
                DiscoverySelectors.selectClass(WorkflowTest::class.java)
            ).build()

            launcher.discover(request)

            launcher.execute(request)
            // Exiting is delegated to ContractExecutionListener. If that call returns, the method
            // reports failure.
            ContractExecutionListener.exitProcess()
            return ExitCode.FAILURE.code
        } catch (e: Throwable) {
            consoleLog("Error during test execution:\n")
            consoleLog(exceptionCauseMessage(e))
            return ExitCode.FAILURE.code
        } finally {
            // This close runs on every exit from the try, including the returns in both branches
            // above.
            loopTestRunner.close()
        }
    }

    /**
     * Picocli invokes this entry point, and it simply runs execute.
     */
    override fun call(): Int {
        return this.execute()
    }
}
