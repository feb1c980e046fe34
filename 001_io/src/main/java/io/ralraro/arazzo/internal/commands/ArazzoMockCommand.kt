/*
 * Implements a picocli "mock" command that loads Arazzo specifications, either from the given
 * paths or discovered through the Ralraro config, and starts an ArazzoMockRunner for them. It then
 * blocks while a file watcher restarts the server whenever a watched file changes. Shutdown goes
 * through oneShotClose, which both close() and the shutdown registration can trigger. Its callback
 * stops the server and counts down the latch that keeps call() waiting. The lock is shared with
 * oneShotClose and guards the latch handoff and each restart, so no restart begins once closing
 * has started. checkReadiness waits for runningServer to report endpoints and then for each
 * endpoint to accept connections.
 */
package io.ralraro.arazzo.internal.commands

import io.ralraro.arazzo.internal.execution.ArazzoContractTests
import io.ralraro.arazzo.internal.execution.TestRunContext
import io.ralraro.arazzo.internal.handler.ArazzoMockRunner
import io.ralraro.arazzo.internal.handler.LoadedArazzoMockSpec
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.core.Configuration
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.core.lifecycle.OneShotClose
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.consoleLog
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.core.utilities.Utilities
import io.ralraro.enterprise.runtime.registerCloseable
import io.ralraro.license.core.cli.Category
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.waitForNotNull
import io.ralraro.stub.waitUntilConnectable
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Category("Arazzo commands")
@CommandLine.Command(
    name = "mock",
    mixinStandardHelpOptions = true,
    description = ["Start a mock server for one or more Arazzo specifications"]
)
/**
 * shutdownRegistrar defaults to the process-wide RalraroLifecycle registrar. startWatching
 * registers oneShotClose with it.
 */
class ArazzoMockCommand(
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar
) : RalraroMockRunner, Callable<Int> {
    @CommandLine.Parameters(
        description = ["Arazzo contract file paths"],
        arity = "0..*"
    )
    /**
     * When no paths are given, contractFiles discovers Arazzo files from the config instead.
     */
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(
        names = ["--host"],
        required = false,
        description = ["Host to connect to for fallback server URL, defaults to localhost"]
    )
    var host = "localhost"

    @CommandLine.Option(
        names = ["--port"],
        required = false,
        description = ["Port to connect to for fallback server URL, defaults to 9000"]
    )
    var port = 9000

    @CommandLine.Option(
        names = ["--serverUrlIndex"],
        required = false,
        description = ["Index of OpenAPI servers to use when the spec defines multiple servers, defaults to 0"]
    )
    var serverUrlIndex = 0

    @CommandLine.Option(
        names = ["--serverName"],
        required = false,
        description = ["Name of AsyncAPI server to use, defaults to the first declared server"]
    )
    var serverName: String? = null

    @CommandLine.Option(
        names = ["--sourceNameToBaseUrl"],
        required = false,
        description = [
            "Map Arazzo sourceDescription name to base URL. Can be repeated, " +
                    "Example: --sourceNameToBaseUrl petstore=http://localhost:8080"
        ]
    )
    /**
     * Each repeated key=value option becomes one entry, passed on as internalServerUrlProperties.
     */
    var sourceNameToBaseUrl: Map<String, String> = emptyMap()

    /**
     * Set by startServer and cleared by stopServer. checkReadiness keeps polling while it is null.
     */
    internal var runningServer: ArazzoMockRunner? = null
    private val lock = Any()
    /**
     * The finally block counts down the latch even when stopping throws, so startWatching is still
     * released. If stopping is interrupted, the interrupt flag is restored on the thread rather
     * than lost.
     */
    private val oneShotClose = OneShotClose(
        lock,
        onClose = {
            try {
                stopServer()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            } finally {
                shutdownLatch?.countDown()
            }
        }
    )
    private var shutdownLatch: CountDownLatch? = null
    private var registration: ShutdownRegistration? = null

    /**
     * Returns only after the latch in startWatching is released. Any throwable from publishing,
     * loading, starting or watching is logged and mapped to exit code 1.
     */
    override fun call(): Int {
        return try {
            publishConfig()
            val specifications = loadSpecifications()
            startServer(specifications)
            startWatching(specifications)
            ExitCode.SUCCESS.code
        } catch (error: Throwable) {
            consoleLog(error)
            ExitCode.FAILURE.code
        }
    }

    internal fun loadSpecifications(): List<LoadedArazzoMockSpec> =
        contractFiles().map(LoadedArazzoMockSpec::load)

    internal fun publishConfig() {
        val config = TestRunContext(
            internalServerUrlProperties = sourceNameToBaseUrl,
            internalServerUrl = "http://$host:$port",
            internalServerUrlIndex = serverUrlIndex,
            internalServerName = serverName,
        )
        ArazzoContractTests.threadContextLocal.set(config)
    }

    internal fun contractFiles(): List<File> {
        // Explicit paths take precedence, and each one is checked by validateSpecFile, which can
        // throw.
        if (contractPaths.isNotEmpty()) return contractPaths.map(::toContractFile)
        return discoverContractFiles()
    }

    internal fun toContractFile(contractPath: String): File {
        return LoadedArazzoMockSpec.validateSpecFile(File(contractPath))
    }

    /**
     * Keeps only the stub contracts whose paths carry an Arazzo suffix. Finding none raises a
     * ContractException, which call() reports as exit code 1.
     */
    private fun discoverContractFiles(): List<File> {
        val ralraroConfig = loadRalraroConfigIfAvailableElseDefault()
        val contractFiles = Utilities.contractFilePathsFrom(
            Configuration.configFilePath,
            ".ralraro",
            ralraroConfig.matchBranchEnabled,
        ) { source ->
            source.stubContracts.filter { isArazzoFile(it.path) }
        }.map { toContractFile(it.path) }

        if (contractFiles.isEmpty()) {
            throw ContractException("No Arazzo mock specifications found in config")
        }
        return contractFiles
    }

    /**
     * The suffix match is case-sensitive: "flows.arazzo.yaml" matches, while "flows.yaml" and
     * "FLOWS.ARAZZO.YML" do not.
     */
    private fun isArazzoFile(path: String): Boolean {
        return path.endsWith(".arazzo.yaml") ||
                path.endsWith(".arazzo.yml") ||
                path.endsWith(".arazzo.json")
    }

    /**
     * Watches both the spec file and the input file of every specification, plus the config file.
     * distinct removes repeats, so two specs sharing one input file produce a single watched path.
     */
    internal fun createWatcher(specifications: List<LoadedArazzoMockSpec>): StubServerWatcher {
        val paths = specifications
            .flatMap { spec -> listOf(spec.specFile.canonicalPath, spec.inputFile.canonicalPath) }
            .distinct()
            .plus(Configuration.configFilePath)
            .distinct()
        return StubServerWatcher(paths)
    }

    private fun startWatching(specifications: List<LoadedArazzoMockSpec>) {
        val latch = CountDownLatch(1)
        synchronized(lock) {
            shutdownLatch = latch
            // A close that ran before the latch existed could not release it.
            if (oneShotClose.hasStarted) latch.countDown()
        }
        // Registered only after the latch is in place, so a close triggered through the registrar
        // always has a latch to release.
        registration = shutdownRegistrar.registerCloseable(
            name = "enterprise.mock.arazzo",
            intent = CoreShutdownIntent.PREPARE_DATA,
            closeable = oneShotClose,
        )
        // Each detected change calls restartServer on the watcher's callback.
        createWatcher(specifications).watchForChanges(::restartServer)
        // Blocks until the mock is shut down.
        latch.await()
    }

    internal fun startServer(specifications: List<LoadedArazzoMockSpec>): ArazzoMockRunner {
        // NoOpShutdownRegistrar keeps the runner itself unregistered. The command stops it through
        // stopServer instead.
        val server =
            ArazzoMockRunner(
                specifications = specifications,
                shutdownRegistrar = NoOpShutdownRegistrar,
            )
        server.startMocks()
        runningServer = server
        return server
    }

    /**
     * The timeout is applied to the endpoint wait and again to each endpoint separately. With a
     * 5000 ms timeout and two endpoints, the check can therefore take well over 5 seconds in
     * total.
     */
    override suspend fun checkReadiness() {
        val config = loadRalraroConfigIfAvailableElseDefault()
        val timeout = config.stubStartTimeoutInMilliseconds.toDuration(DurationUnit.MILLISECONDS)

        val currentEndpoints = waitForNotNull(timeout, name = "Arazzo Mock") {
            runningServer?.getServerEndpoints()
        }

        for (serverEndpoint in currentEndpoints) {
            val (_, host, port)= serverEndpoint
            val isReachable = waitUntilConnectable(host, port, timeout)

            if (!isReachable) {
                throw TimeoutException(
                    "Endpoints failed readiness check: ${serverEndpoint.toAuthority()}, waited for $timeout")
            }
        }
    }

    /**
     * The registration is closed and dropped before oneShotClose runs the stop-and-release
     * callback.
     */
    override fun close() {
        registration?.close()
        registration = null
        oneShotClose.close()
    }

    /**
     * Does nothing when no server is running, so repeated stops are harmless.
     */
    internal fun stopServer() {
        runningServer?.close()
        runningServer = null
    }

    private fun restartServer() {
        synchronized(lock) {
            // Skipped once closing has started, so a late file change cannot bring a server back
            // after shutdown.
            if (!oneShotClose.hasStarted) {
                consoleLog("Restarting mock server...")
                try {
                    stopServer()
                } catch (error: Throwable) {
                    consoleLog(error, "Error stopping mock")
                }
                // Runs even if stopping failed. If stopping succeeded and this reload or start
                // fails, runningServer stays null until a later change succeeds.
                try {
                    startServer(loadSpecifications())
                } catch (error: Throwable) {
                    consoleLog(error, "Error starting mock")
                }
            }
        }
    }
}
