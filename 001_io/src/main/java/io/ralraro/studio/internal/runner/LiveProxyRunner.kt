package io.ralraro.studio.internal.runner

import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.core.RalraroConfig
import io.ralraro.core.examples.module.ExampleModule
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.consoleLog
import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.enterprise.runtime.register
import io.ralraro.studio.application.RalraroStudioCommand
import io.ralraro.studio.internal.runner.proxy.ProxyMockServers
import picocli.CommandLine
import java.io.File
import java.util.concurrent.Callable

@CommandLine.Command(
    name = "proxy",
    mixinStandardHelpOptions = true,
    description = ["Starts proxy as per ralraro.yaml (proxy) and stars mocks based on consumes section of proxy config"],
    hidden = true
)
/**
 * Runs the proxy and the mocks from the consumes section of the proxy config, then reloads the
 * mocks whenever a watched spec or example directory changes.
 */
class LiveProxyRunner : Callable<Int> {
    @CommandLine.Option(names = ["--debug"], description = ["Run in debug mode"])
    var debug = false

    @CommandLine.Option(names = ["-c", "--config"], description = ["Path to ralraro.yaml"], paramLabel = "config", defaultValue = "ralraro.yaml")
    lateinit var configPath: String

    @CommandLine.Option(names = ["--host"], description = ["Proxy bind host"], paramLabel = "host", defaultValue = "localhost")
    lateinit var host: String

    /**
     * Exit code is 0 on success or interruption and 1 for any other error, which is logged.
     */
    override fun call(): Int {
        RalraroStudioCommand.configureLogger(debug)

        return try {
            consoleLog("Starting Proxy and Mock Servers...")
            val ralraroConfig = loadRalraroConfig(configPath)
            val mockServers = ProxyMockServers(ralraroConfig, host)
            val stubServerWatcher = createWatcher(ralraroConfig)
            startWatching(stubServerWatcher, mockServers)
            0
        } catch (e: InterruptedException) {
            0
        } catch (e: Throwable) {
            consoleLog(e)
            1
        }
    }

    private fun startWatching(watcher: StubServerWatcher, mockServers: ProxyMockServers) {
        // Registering before start means a shutdown during startup still closes whatever servers
        // were opened.
        registerShutdownTasks(mockServers)
        mockServers.start()
        watcher.watchForChanges(mockServers::reload)
    }

    private fun createWatcher(ralraroConfig: RalraroConfig): StubServerWatcher {
        // A config without a proxy section fails here with "Missing proxy config", and call
        // returns 1.
        val consumes = checkNotNull(ralraroConfig.proxyConfig) { "Missing proxy config" }
            .mockSpecifications()
        val exampleModule = ExampleModule(ralraroConfig)
        // Specifications are always watched; example directories only when they exist
        val filesToWatch = (consumes + consumes.flatMap { exampleModule.getExamplesDirPaths(it) }.filter { it.exists() })
            .map(File::getCanonicalFile)
            .map(File::getCanonicalPath)
        return StubServerWatcher(filesToWatch)
    }

    private fun registerShutdownTasks(mockServers: ProxyMockServers) {
        RalraroLifecycle.shutdownRegistrar.register(
            "enterprise.studio.live-proxy",
            CoreShutdownIntent.PREPARE_DATA
        ) {
            shutdownMockServers(mockServers)
        }
    }

    /**
     * Close errors are logged and swallowed so the shutdown sequence keeps running.
     */
    private fun shutdownMockServers(mockServers: ProxyMockServers) {
        try {
            consoleLog("Shutting down proxy and mock servers...")
            mockServers.close()
        } catch (throwable: Throwable) {
            consoleLog(throwable, "Error during shutdown: ${throwable.message}")
        }
    }
}
