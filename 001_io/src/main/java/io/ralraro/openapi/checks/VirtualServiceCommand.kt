/*
 * Runs a picocli command that starts a stateful virtual service and blocks until it is shut down.
 * call runs start. start first checks that the given spec, spec-directory and log paths exist and
 * registers a shutdown hook. It then loads stubs, merges Ralraro config over the command-line
 * options, starts the VirtualService and waits on a latch. The shutdown hook calls stop, which
 * releases that latch and stops the service.
 */
package io.ralraro.openapi.checks

import application.StubLoaderEngine
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.core.Configuration
import io.ralraro.core.VirtualServiceConfiguration
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.consolePrintableURL
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.contractStubPaths
import io.ralraro.core.utilities.exitIfAnyDoNotExist
import io.ralraro.enterprise.runtime.register
import io.ralraro.license.core.cli.Category
import io.ralraro.openapi.support.RalraroConfigLoader
import io.ralraro.openapi.examples2.VirtualService
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

@CommandLine.Command(
    name = "virtual-service",
    mixinStandardHelpOptions = true,
    description = ["Start a stateful virtual service with contract"],
)
@Category("OpenAPI")
class VirtualServiceCommand(
    private val stubLoader: StubLoaderEngine = StubLoaderEngine(),
    private var service: VirtualService? = null,
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
) : Callable<Unit> {
    @CommandLine.Option(names = ["--host"], required = false, hidden = true, defaultValue = "0.0.0.0", description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Host for the virtual service"])
    var host: String = "0.0.0.0"

    @CommandLine.Option(names = ["--port"], required = false, hidden = true, defaultValue = "9000", description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Port for the virtual service"])
    var port: Int = 0

    @CommandLine.Option(names = ["--examples"], required = false, hidden = true, description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Directories containing JSON examples"])
    var examples: MutableList<String> = mutableListOf()

    @CommandLine.Option(names = ["--spec-file"], required = false, hidden = true, description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Paths to OpenAPI specs"])
    var specFiles: MutableList<String> = mutableListOf()

    @CommandLine.Option(names = ["--specs-dir"], required = false, hidden = true, description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Path to the directory containing OpenAPI specs"])
    var specsDir: File? = null

    @CommandLine.Option(names = ["--logs-dir"], required = false, hidden = true, description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Directory where logs will be stored"])
    var logsDir: File? = null

    @CommandLine.Option(names = ["--log-mode"], required = false, hidden = true, defaultValue = "ALL", description = ["(DEPRECATED: Use relevant config in Ralraro Config instead) Log mode for the virtual service. Valid values: \${COMPLETION-CANDIDATES}"])
    var logMode = VirtualServiceConfiguration.VSLogMode.ALL

    /**
     * Count of one: startService waits on it and stop releases it, so it serves a single run.
     */
    private val stopLatch = CountDownLatch(1)

    fun start() {
        validatePaths()
        startService()
    }

    private fun validatePaths() {
        // With a specs directory only the directory is checked; otherwise each spec file must
        // exist, or each of the config's stub contract paths when no files were given.
        if (specsDir == null)
            exitIfAnyDoNotExist("The following specifications do not exist", resolveSpecPaths())
        else
            exitIfAnyDoNotExist("The following specification directory does not exist", listOf(specsDir!!.canonicalFile.absolutePath))

        if (logsDir != null)
            exitIfAnyDoNotExist("The provided log directory does not exist", listOf(logsDir!!.canonicalFile.absolutePath))

        // Registered before the service starts; if the hook fires first, service is still null and
        // stop only releases the latch.
        shutdownRegistrar.register("enterprise.openapi.virtual-service", CoreShutdownIntent.PREPARE_DATA) {
            stopSafely(this)
        }
    }

    private fun resolveSpecPaths() = specFiles.ifEmpty { contractStubPaths(Configuration.configFilePath).map { it.path } }

    private fun resolveContractPaths(): List<ContractPathData> {
        // A config file makes its stub contracts the source and ignores --spec-file; without one
        // each spec file becomes an entry with an empty first field.
        if (File(Configuration.configFilePath).exists())
            return contractFilePathsFrom(Configuration.configFilePath, ".ralraro") { it.stubContracts }
        return specFiles.map { ContractPathData("", it) }
    }

    private fun startService() {
        val config = RalraroConfigLoader.loadRalraroConfig()
        // Stubs load under the command-line log mode, since the config's mode is read afterwards;
        // a load failure or a set --specs-dir yields null, which orEmpty turns into an empty list.
        val stubs = runWithLogMode(logMode) { loadStubs() }.getOrNull().orEmpty()
        // Config values win over options: config port 8080 with --port 9001 gives 8080; an option
        // is used only when its config value is null.
        val resolvedHost = config.virtualServiceHost ?: host
        val resolvedPort = config.virtualServicePort ?: port
        val resolvedLogMode = config.virtualServiceLogMode ?: logMode
        service = VirtualService(resolvedHost, resolvedPort, stubs,
            config.virtualServiceSpecsDirPath?.let(::File) ?: specsDir,
            config.virtualServiceSpecs ?: specFiles,
            config.virtualServiceLogsDirPath?.let(::File) ?: logsDir,
            resolvedLogMode).apply { start() }

        runWithLogMode(resolvedLogMode) { printRunningUrl(resolvedHost, resolvedPort) }
        stopLatch.await()
    }

    private fun stop() {
        // Released before the service is stopped, so the thread waiting in startService resumes
        // even if the service's stop throws.
        stopLatch.countDown()
        logger.log("Shutting down the virtual service..")
        service?.stop()
        logger.log("The virtual service is shut down.")
    }

    private fun stopSafely(instance: VirtualServiceCommand) {
        // A failure in stop is not rethrown; the current thread is only marked interrupted.
        runCatching { instance.stop() }.onFailure { e -> onInterrupt(e) }
    }

    private fun onInterrupt(t: Throwable) = Thread.currentThread().interrupt()

    /**
     * takeIf tests only the --specs-dir option, so a specs directory set through config does not
     * drop the stubs; failures are logged and still returned as a failed Result.
     */
    private fun VirtualServiceCommand.loadStubs() = runCatching {
        // the loaded stubs are only used when no specs directory is given
        stubLoader.loadStubs(resolveContractPaths(), examples, Configuration.configFilePath, false)
            .takeIf { specsDir == null }
    }.onFailure {
        consoleLog(it, "Error while loading stubs for the server")
    }

    private fun printRunningUrl(host: String, port: Int) {
        logger.log("Virtual service is running on ${consolePrintableURL(host, port)}. Ctrl + C to stop.")
    }

    companion object LogModeScope {
        fun <T> runWithLogMode(mode: VirtualServiceConfiguration.VSLogMode, block: () -> T): T {
            // Modes other than ALL silence info logs for the block; finally always re-enables
            // them, even when the block throws or they were off beforehand.
            if (mode != VirtualServiceConfiguration.VSLogMode.ALL) logger.disableInfoLogging()
            return try {
                block()
            } finally {
                logger.enableInfoLogging()
            }
        }
    }

    /**
     * picocli invokes this; it returns only after the latch is released.
     */
    override fun call() = start()
}
