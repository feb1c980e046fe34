/*
 * Starts a LoopTestRunner for an Arazzo spec and its input file, then blocks the calling thread
 * while watching both files. Whenever either file changes, the runner is replaced. The current
 * runner lives in runningServer, so both restarts and the JVM shutdown hook can close it. Once
 * started, execute only continues after the shutdown hook has closed the runner and released the
 * latch.
 */
package io.ralraro.arazzo.internal.cli.commands

import io.ralraro.arazzo.internal.handler.LoopTestRunner
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

@CommandLine.Command(
    name = "mock",
    versionProvider = ArazzoVersionProvider::class,
    mixinStandardHelpOptions = true,
    description = ["Start mock server for arazzo specification using inputs file"],
)
@Category("Arazzo commands")
class MockCommand : Callable<Int> {
    @CommandLine.Option(names = ["--spec-file"], required = true, description = ["Path to spec file"])
    lateinit var specFile: File

    @CommandLine.Option(names = ["--input"], required = false, description = ["Path to input file, defaults to <spec>_input.json"])
    var inputFile: File? = null

    @CommandLine.Option(names = ["--serverUrlIndex"], required = false, description = ["index of oas servers to use, defaults to 0"])
    var serverUrlIndex = 0

    private var runningServer: LoopTestRunner? = null

    override fun call(): Int = execute()

    fun execute(): Int {
        // The index is passed as a JVM system property before the file checks, so it is in place
        // for every runner started later, including restarts.
        System.setProperty("SERVER_URL_INDEX", serverUrlIndex.toString())
        if (!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at ${specFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }
        val input = inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json")
        if (!input.exists()) {
            consoleLog("Input file not found at ${input.canonicalPath}")
            return ExitCode.FAILURE.code
        }
        return try {
            consoleLog("Generating Examples for Arazzo Spec at ${specFile.canonicalPath}")
            LoopTestRunner(specFile, input)
                .also {
                    it.start()
                    runningServer = it
                }
            // startWatching blocks until shutdown, so SUCCESS is only returned after the hook has
            // run.
            startWatching(specFile, input)
            ExitCode.SUCCESS.code
        } catch (e: Throwable) {
            consoleLog(e)
            ExitCode.FAILURE.code
        }
    }

    private fun startWatching(specFile: File, inputFile: File) {
        val filesToWatch = listOf(specFile, inputFile).map { it.canonicalPath }
        StubServerWatcher(filesToWatch).watchForChanges {
            restartServers(specFile, inputFile)
        }

        // Only stopServer, run by the shutdown hook, counts this latch down, and it does so in
        // finally even if close throws.
        val shutdownLatch = CountDownLatch(1)
        Runtime.getRuntime().addShutdownHook(Thread { stopServer(shutdownLatch) })
        shutdownLatch.await()
    }

    private fun restartServers(specFile: File, inputFile: File) {
        consoleLog(StringLog("Restarting mock servers..."))
        // Close and restart are guarded separately so that a failed close still lets a new runner
        // start; if starting fails, runningServer keeps the old, closed runner.
        try {
            runningServer?.close()
        } catch (e: Throwable) {
            consoleLog(e, "Error stopping servers")
        }
        try {
            LoopTestRunner(specFile, inputFile).also {
                it.start()
                runningServer = it
            }
        } catch (e: Throwable) {
            consoleLog(e, "Error starting server")
        }
    }

    private fun stopServer(shutdownLatch: CountDownLatch) {
        try {
            runningServer?.close()
        } catch (e: InterruptedException) {
            // Restores the interrupt flag; any other exception from close leaves the hook after
            // the latch is released.
            Thread.currentThread().interrupt()
        } finally {
            shutdownLatch.countDown()
        }
    }
}
