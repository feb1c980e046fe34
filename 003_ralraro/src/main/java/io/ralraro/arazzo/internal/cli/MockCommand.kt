/*
 * Starts a mock server from an Arazzo spec and its input file, then keeps the process alive and
 * rebuilds the server whenever either file changes. run checks both paths, creates and starts a
 * WorkflowMockServer, and hands off to startWatching, which blocks on a latch until JVM shutdown.
 * The server field is shared by run, the watcher callback and the shutdown hook, which closes
 * whichever instance is current at that moment.
 */
package io.ralraro.arazzo.internal.cli

import io.ralraro.arazzo.internal.mock.WorkflowMockServer
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.license.core.cli.Category
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

@CommandLine.Command(name = "mock", mixinStandardHelpOptions = true, description = ["Start mock server for arazzo specification using inputs file"])
@Category("Arazzo commands")
class MockCommand : Callable<Int> {
    @CommandLine.Option(names = ["--spec-file"], description = ["Path to spec file"], required = true)
    lateinit var specFile: File

    @CommandLine.Option(names = ["--input"], description = ["Path to input file, defaults to <spec>_input.json"], required = false)
    var inputFile: File? = null

    @CommandLine.Option(names = ["--serverUrlIndex"], description = ["index of oas servers to use, defaults to 0"], required = false)
    var serverUrlIndex: Int = 0

    override fun call(): Int {
        return run()
    }

    private var server: WorkflowMockServer? = null

    fun run(): Int {
        System.setProperty("SERVER_URL_INDEX", this.serverUrlIndex.toString())
        if (!specFile.exists()) {
            consoleLog("Arazzo Spec file not found at ${specFile.canonicalPath}")
            return ExitCode.FAILURE.code
        }

        // Without --input the file is looked up beside the spec: for flows.arazzo.yaml that is
        // flows.arazzo_input.json in the same directory.
        val input = inputFile ?: specFile.resolveSibling("${specFile.nameWithoutExtension}_input.json")
        if (!input.exists()) {
            consoleLog("Input file not found at ${input.canonicalPath}")
            return ExitCode.FAILURE.code
        }

        try {
            consoleLog("Generating Examples for Arazzo Spec at ${specFile.canonicalPath}")

            server = WorkflowMockServer(specFile, input).apply {
                startMocks()
            }

            // Does not return until shutdown begins, so the success code below is produced only
            // after the hook has released the latch.
            startWatching(specFile, input)

            return ExitCode.SUCCESS.code
        } catch (e: Throwable) {
            consoleLog(e)
            return ExitCode.FAILURE.code
        }
    }

    private fun startWatching(
        specFile: File,
        inputFile: File
    ) {
        val watcher = StubServerWatcher(listOf(specFile, inputFile).map { it.canonicalPath })
        // Each change to either watched path closes the current server and starts a new one from
        // the same two files.
        watcher.watchForChanges { restartServers(specFile, inputFile) }

        // Keep running until JVM shutdown
        val latch = CountDownLatch(1)
        // Closes the current server at shutdown and counts the latch down in finally, so the
        // blocked caller is released even if closing throws.
        Runtime.getRuntime().addShutdownHook(Thread {
            try {
                server?.close()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            } finally {
                latch.countDown()
            }
        })
        latch.await()
    }

    private fun restartServers(
        specFile: File,
        inputFile: File
    ) {
        // Stop and start are guarded separately, so a failed close still leads to a new start
        // attempt, and neither failure escapes into the watcher.
        consoleLog(StringLog("Restarting mock servers..."))
        try {
            server?.close()
        } catch (t: Throwable) {
            consoleLog(t, "Error stopping servers")
        }
        try {
            server = WorkflowMockServer(specFile, inputFile).apply {
                startMocks()
            }
        } catch (t: Throwable) {
            consoleLog(t, "Error starting server")
        }
    }
}
