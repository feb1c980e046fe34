/*
 * Runs a Redis mock from the command line until shutdown. `call()` starts a `RedisMock` on
 * host:port, feeds it expectation files from explicit paths and data directories, registers a
 * shutdown closeable and then blocks on a latch. The close action passed to `OneShotClose` stops
 * the mock and counts that latch down, releasing `call()`. Both `close()` and the registered
 * shutdown hook reach that action. `checkReadiness` waits for the `mock` field to be set and the
 * port to accept connections.
 */
package io.ralraro.redis.virtualize

import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.core.lifecycle.OneShotClose
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.enterprise.runtime.registerCloseable
import io.ralraro.license.core.cli.Category
import io.ralraro.redis.files.readLines
import io.ralraro.redis.mock.RedisMock
import io.ralraro.stub.API
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.waitForNotNull
import io.ralraro.stub.waitUntilConnectable
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import picocli.CommandLine

@CommandLine.Command(name = "virtualize", mixinStandardHelpOptions = true)
@Category("Redis")
class RedisVirtualizeCommand(
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
) : RalraroMockRunner {
    /**
     * Not a picocli option, so a caller must set it; it is passed as is to the config loader in
     * `checkReadiness`.
     */
    var configPath: String? = null

    @CommandLine.Option(names = ["--host"], description = ["The host to bind to, e.g. localhost or some locally bound IP"], defaultValue = "localhost")
    lateinit var host: String

    @CommandLine.Option(names = ["--port"], description = ["The port to bind to"], defaultValue = "6379")
    var port: Int = 0

    @CommandLine.Option(
        names = ["--data", "--examples"], required = false,
        description = ["Directories in which test data may be found"],
        defaultValue = "data"
    )
    var dataDirs: MutableList<String> = mutableListOf()

    @CommandLine.Parameters(
        description = ["Expectation json file paths"],
        arity = "0..*",
        hidden = true
    )
    var expectationPaths: MutableList<String> = mutableListOf()

    private var mock: RedisMock? = null
    private val lock = Any()
    private var stopLatch: CountDownLatch? = null
    private var shutdownRegistration: ShutdownRegistration? = null
    /**
     * Errors from stopping are logged rather than thrown, and the `finally` counts the latch down
     * even when `stop` fails, so `call()` is always released.
     */
    private val oneShotClose = OneShotClose(lock) {
        try {
            consoleLog(StringLog("Shutting down Ralraro Redis..."))
            stopMock()
        } catch (e: Throwable) {
            consoleLog(e)
        } finally {
            stopLatch?.countDown()
        }
    }

    override fun call(): Int {
        val shutdownLatch = CountDownLatch(1)
        // The latch is published before the mock starts, so a close arriving during startup still
        // releases `call()`: a `countDown` before `await` makes `await` return at once.
        stopLatch = shutdownLatch

        try {
            mock = RedisMock(host, port).also { startedMock ->
                startedMock.start()
            }

            // Example: with `a.json` given and also present in a data directory, `distinctBy`
            // keeps the first occurrence, which is the explicit one.
            val dataDirFiles = loadExpectationFiles(dataDirs)
            // Explicitly given expectation files come first; duplicates are dropped by canonical path
            val expectationFiles = expectationPaths
                .map(::File)
                .filter { it.exists() && it.isFile }
                .plus(dataDirFiles)
                .distinctBy { it.canonicalPath }

            if (expectationFiles.isNotEmpty()) {
                // Each file is read as lines and handed to `setExpectation` separately, in list
                // order.
                expectationFiles.forEach { file ->
                    mock?.setExpectation(readLines(file))
                }
            } else {
                consoleLog(StringLog("No expectations have been set on Redis Mock"))
            }

            consoleLog("Ralraro Redis has started on $host:$port")
            shutdownRegistration = shutdownRegistrar.registerCloseable(
                name = "enterprise.mock.redis",
                intent = CoreShutdownIntent.PREPARE_DATA,
                closeable = oneShotClose,
            )
            // Blocks until the close action counts the latch down.
            shutdownLatch.await()
        } catch (e: Throwable) {
            consoleLog(e)
            // An interrupt is how a mock group stops this run, so it is no failure.
            if (e !is InterruptedException) return 1
        } finally {
            // Unregistering here keeps process shutdown from running the closeable again. Clearing
            // `stopLatch` stops a later close from counting down a latch nobody waits on.
            shutdownRegistration?.close()
            shutdownRegistration = null
            stopLatch = null
        }
        // Reached after a normal release or an interrupt; other errors returned 1 above.
        return 0
    }

    override fun close() {
        shutdownRegistration?.close()
        shutdownRegistration = null
        // Unregisters first, then runs the close action directly.
        oneShotClose.close()
    }

    private fun stopMock() {
        mock?.stop()
        mock = null
    }

    // Checks every directory so that each missing one gets reported
    private fun allDirsExist(dirs: List<String>): Boolean {
        // An empty list counts as missing, so `loadExpectationFiles` then loads nothing.
        if (dirs.isEmpty()) return false

        var allExist = true
        dirs.forEach {
            val file = File(it)
            if (!file.exists() || !file.isDirectory) {
                consoleLog(StringLog("Test data directory: $it does not exist"))
                allExist = false
            }
        }
        return allExist
    }

    private fun loadExpectationFiles(dataDirs: List<String>): List<File> {
        // One missing directory means no directory is loaded, even the ones that exist.
        if (!allDirsExist(dataDirs)) return emptyList()

        return API.allDirsInTree(dataDirs).flatMap { dir ->
            consoleLog(StringLog("Loading mock expectations from folder: $dir".prependIndent("  ")))
            dir.logIgnoredFiles()

            // `listFiles` returns null when it cannot list the directory, hence `orEmpty`. The
            // extension match below is case-sensitive, so `A.JSON` is skipped.
            dir.listFiles()?.toList().orEmpty()
        }.filter {
            it.extension == "json"
        }.apply { logLoadedFiles(this) }
    }

    private fun File.logIgnoredFiles() {
        // Reports regular files without the `json` extension, the complement of the filter applied
        // in `loadExpectationFiles`.
        listFiles()?.filter { it.extension != "json" && it.isFile }?.toList().orEmpty().let {
            if (it.isNotEmpty()) {
                consoleLog(StringLog("Ignoring the following files:".prependIndent("  ")))
                it.forEach {
                    consoleLog(StringLog(it.absolutePath.prependIndent("    ")))
                }
            }
        }
    }

    private fun logLoadedFiles(jsonFiles: List<File>) {
        if (jsonFiles.isNotEmpty()) {
            // Each path is indented by two spaces, then the whole block by two more, so paths
            // print at four spaces under a two-space header.
            consoleLog(StringLog("Reading the following test data files:".plus(System.lineSeparator()).plus(jsonFiles.joinToString(System.lineSeparator()) { file ->
                file.path.prependIndent("  ")
            }).prependIndent("  ")))
        }
    }

    override suspend fun checkReadiness() {
        // The config's millisecond value becomes a `Duration`; for example, 5000 gives 5s. It is
        // applied to each of the two waits separately, so readiness can take up to twice that.
        val timeout = loadRalraroConfigIfAvailableElseDefault(configPath).stubStartTimeoutInMilliseconds.toDuration(DurationUnit.MILLISECONDS)
        waitForNotNull(timeout, name = "Redis Mock") { this.mock }

        // A false result means the port never accepted a connection within the timeout.
        if (!waitUntilConnectable(host, port, timeout)) {
            throw TimeoutException("Redis Mock failed readiness check: $host:$port, waited for $timeout")
        }
    }
}
