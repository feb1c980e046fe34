/*
 * Runs the async "mock" command: it loads the config, builds one async spec per stub spec file,
 * and starts an AsyncMock. The mock runs either against external brokers or against in-memory
 * brokers that this command starts itself, and the thread then blocks until it is interrupted.
 * runMockServer writes system properties before any spec is built, stores the started mock in
 * shared fields, and registers oneShotClose for shutdown. The shutdown registration and the
 * finally block both reach stopAndCleanUp only through that same oneShotClose. checkReadiness
 * polls the fields runMockServer fills in, so it is meant to run while startup is in progress.
 */
package io.ralraro.async.internal.cli

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.stubSpecFiles
import io.ralraro.async.constants.newLine
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.internal.bindings.AsyncSpec
import io.ralraro.async.internal.client.config.AsyncMockConfig
import io.ralraro.async.internal.client.config.BrokerType
import io.ralraro.async.internal.client.config.InMemoryBrokerConfig
import io.ralraro.async.internal.client.config.InMemoryBrokerConfigResolver
import io.ralraro.async.internal.snapshot.broker.Broker
import io.ralraro.async.internal.snapshot.broker.BrokerFactory
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.server.AsyncMockAPIServer
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFileName
import io.ralraro.core.lifecycle.NoOpShutdownRegistrar
import io.ralraro.core.lifecycle.OneShotClose
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.AgentConsoleLogger
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.enterprise.runtime.registerCloseable
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.waitForNotNull
import io.ralraro.stub.waitUntilConnectable
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.TimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "mock",
    aliases = ["stub", "virtualize"],
    mixinStandardHelpOptions = true,
    description = ["Start mock server for async messaging protocols"]
)
/**
 * When useAgentConsoleLogger is true, the global logger is wrapped at the start of runMockServer.
 * shutdownRegistrar receives this command's own close hook.
 */
class AsyncMockCommand(
    private val reportOptions: InsightsReportOptions,
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
    private val useAgentConsoleLogger: Boolean = false,
) : RalraroMockRunner {

    /**
     * runMockServer falls back to configFileName when this is null, while checkReadiness passes it
     * on unchanged.
     */
    var configFilePath: String? = null

    @Option(names = ["--overlay"], description = ["Overlay file"], required = false)
    var overlayFile: File? = null

    @Option(names = ["--host"], description = ["Host for in-memory broker (default: localhost)"], required = false)
    var host: String? = null

    @Option(names = ["--port"], description = ["Port for in-memory broker (default depends on protocol: Kafka=9092, SQS=9324, etc.)"], required = false)
    var port: Int? = null

    @Option(names = ["--log-dir"], description = ["Directory for in-memory broker logs; typed servers use endpoint-specific subdirectories"], required = false)
    var logDir: String? = null

    @Option(names = ["--examples"], description = ["Directory in which examples may be found"], required = false)
    var examplesDir: String? = null

    private val executionMode = ExecutionMode.MOCK
    /**
     * Stays null until startAsyncMock returns, and checkReadiness waits on exactly that.
     */
    private var mock: AsyncMock? = null
    /**
     * Assigned before mock is set, so once mock is non-null this list is already resolved.
     */
    private var inMemoryBrokerConfigs: List<InMemoryBrokerConfig> = emptyList()
    /**
     * Set only when this command created a temporary log directory, and stopAndCleanUp deletes
     * only that one.
     */
    private var tempBrokerLogDir: File? = null
    private val lockObject = Any()
    private var shutdownRegistration: ShutdownRegistration? = null
    /**
     * Shares lockObject with the command and calls stopAndCleanUp when it is closed.
     */
    private val oneShotClose = OneShotClose(lockObject, ::stopAndCleanUp)

    fun runMockServer(): Int {
        // The type check keeps a second run from wrapping an already wrapped logger again.
        if (useAgentConsoleLogger && logger !is AgentConsoleLogger) logger = AgentConsoleLogger(logger)

        try {
            consoleLogWithTag("Initializing AsyncMock...", executionMode)

            val actualConfigFile = configFilePath ?: configFileName
            val ralraroConfig = loadRalraroConfigIfAvailableElseDefault(actualConfigFile)
            // The overlay and examples properties must be set before stubSpecFiles and spec
            // creation, so that anything reading them later sees the final values.
            applyConfigProperties(ralraroConfig)

            val specFiles = stubSpecFiles(actualConfigFile)

            if (specFiles.isEmpty()) {
                // This is caught by the Throwable handler below, so the command returns 1 rather
                // than propagating.
                throw ContractException("${executionMode.tag()} No spec files provided or found. Exiting...")
            }
            mock = startAsyncMock(specFiles, ralraroConfig)
            // Registration happens only after the mock has started; if startup throws, the finally
            // block alone handles cleanup.
            shutdownRegistration = shutdownRegistrar.registerCloseable(
                name = "enterprise.mock.async.command",
                intent = CoreShutdownIntent.PREPARE_DATA,
                closeable = oneShotClose
            )

            // The loop can only end through an exception; an interrupt is the normal stop path and
            // yields exit code 0.
            while (true) Thread.sleep(1000) // Wait indefinitely to keep the mock running
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers up the stack can
            // still see it.
            Thread.currentThread().interrupt()
            return 0
        } catch (e: Throwable) {
            consoleLogWithTag(
                "Some error occurred while starting mock server:$newLine${e.message}",
                executionMode
            )
            e.printStackTrace()
            return 1
        } finally {
            // Runs on success, interrupt and failure alike, stopping the mock and removing any
            // temporary log directory.
            close()
        }
    }

    override fun call(): Int = runMockServer()

    override fun close() {
        // Clearing the registration first means a repeated close does not close it twice.
        shutdownRegistration?.close()
        shutdownRegistration = null
        oneShotClose.close()
    }

    private fun stopAndCleanUp() {
        // The finally block clears mock and removes the temporary directory even if stop throws. A
        // failed delete is only logged at debug level and leaves the directory behind.
        try {
            mock?.stop()
        } finally {
            mock = null
            tempBrokerLogDir?.let { if (!it.deleteRecursively()) debugLogWithTag("Could not remove temporary broker log directory '${it.path}'.", executionMode) }
            tempBrokerLogDir = null
        }
    }

    private fun applyConfigProperties(ralraroConfig: RalraroConfig) {
        overlayFile?.let {
            System.setProperty("RALRARO_OVERLAY_FILE", it.absolutePath)
        }
        // Examples from the config take precedence over the --examples option
        val finalExamplesDir = ralraroConfig.examples.joinToString(",")
            .ifEmpty { examplesDir ?: "" }
        System.setProperty("RALRARO_KAFKA_EXAMPLES_DIR", finalExamplesDir)
        logExamplesDir()
    }

    private fun startAsyncMock(
        specs: List<SpecExecutionInfo>,
        ralraroConfig: RalraroConfig
    ): AsyncMock {
        // The configs and topicLists below are mapped from this list, so they stay in the same
        // order as the spec files.
        val allSpecs = specs.map { specInfo ->
            AsyncSpec.FACTORY.createSpec(specInfo, ExecutionMode.MOCK)
        }

        val configs = allSpecs.map { spec -> AsyncMockConfig.from(ralraroConfig, spec) }
        warnLegacyBrokerConfig(configs)
        val topicLists = allSpecs.map { spec -> spec.featureMetadata }
        val asyncMock = AsyncMock.create(
            topicLists,
            ExecutionMode.MOCK,
            ralraroConfig,
            insightsReportOptions = reportOptions,
            shutdownRegistrar = NoOpShutdownRegistrar,
        )

        // A temporary directory is needed if --port is given, if any server is typed in-memory, or
        // if a legacy inMemoryBroker config has no logDir.
        val ensureTempDir = port != null || configs.any { cfg ->
            cfg.servers.any { it.type == BrokerType.IN_MEMORY } ||
                (cfg.inMemoryBroker != null && cfg.inMemoryBroker.logDir == null)
        }
        // With --log-dir set, no directory is created. For example, --port 9092 without --log-dir
        // creates one and records it for deletion.
        val autoLogDir = if (logDir == null && ensureTempDir) {
            Files.createTempDirectory("ralraro-async-broker-").toFile().also { tempBrokerLogDir = it }
        } else null

        // The result is kept in a field so that checkReadiness can probe each broker's host and
        // port.
        inMemoryBrokerConfigs = InMemoryBrokerConfigResolver.resolve(configs, host, port, logDir, autoLogDir?.path)
        val startedBrokers = startInMemoryBrokers(inMemoryBrokerConfigs)

        // No resolved in-memory configs means the mock relies on brokers from the configuration
        // and is started directly.
        return if (startedBrokers.isEmpty()) {
            consoleLogWithTag("Using external broker configuration", executionMode)
            asyncMock.start()
            asyncMock
        } else {
            // Otherwise the mock is started through startWithInMemoryBrokers with the brokers and
            // an empty Properties object.
            AsyncMock.startWithInMemoryBrokers(asyncMock, startedBrokers, Properties())
        }
    }

    private fun startInMemoryBrokers(configs: List<InMemoryBrokerConfig>): List<Broker> {
        // One broker is created per resolved config, in order, with its single port wrapped in a
        // one-element list.
        return configs.map { config ->
            consoleLogWithTag("Starting in-memory broker for protocol: ${config.protocol} on ${config.host}:${config.port}", executionMode)
            BrokerFactory.createBroker(config.protocol, config.host, listOf(config.port), config.logDir)
        }
    }

    private fun warnLegacyBrokerConfig(configs: List<AsyncMockConfig>) {
        // This only logs a warning and does not change what InMemoryBrokerConfigResolver decides.
        val hasTypedConfig = configs.any { cfg -> cfg.servers.any { it.type == BrokerType.IN_MEMORY } }
        val hasLegacyConfig =
            configs.any { cfg -> cfg.inMemoryBroker != null && cfg.servers.any { it.type == BrokerType.IN_MEMORY } } ||
            (hasTypedConfig && (host != null || port != null))
        if (hasLegacyConfig) {
            consoleLogWithTag(
                "Ignoring legacy in-memory broker configuration because servers with type 'in-memory' are configured",
                executionMode
            )
        }
    }

    private fun logExamplesDir() {
        debugLogWithTag(
            "EXAMPLES_DIR is set as ${System.getProperty("RALRARO_KAFKA_EXAMPLES_DIR")}", executionMode
        )
    }

    /**
     * Waits in order for the mock, then each in-memory broker, then the API server port. Each wait
     * gets the full timeout, so the total can exceed it. The first failed wait throws
     * TimeoutException.
     */
    override suspend fun checkReadiness() {
        val config = loadRalraroConfigIfAvailableElseDefault(configFilePath)
        val timeout = config.getStubStartTimeoutInMilliseconds().toDuration(DurationUnit.MILLISECONDS)
        waitForNotNull(timeout = timeout, subject = "Async Mock") { mock }
        inMemoryBrokerConfigs.forEach { brokerConfig ->
            if (!waitUntilConnectable(brokerConfig.host, brokerConfig.port, timeout)) {
                throw TimeoutException("InMemory Broker failed readiness check: ${brokerConfig.host}:${brokerConfig.port}, waited for $timeout")
            }
        }
        val apiPort = AsyncMockAPIServer.apiServerPort()
        if (!waitUntilConnectable("localhost", apiPort, timeout)) {
            throw TimeoutException("Async API Server failed readiness check: 0.0.0.0:$apiPort, waited for $timeout")
        }
    }
}
