package io.ralraro.grpc.backwardcompat

import application.findRandomFreePort
import application.portIsInUse
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.core.Configuration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.lifecycle.OneShotClose
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.LogTail
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.core.utilities.Utilities
import io.ralraro.enterprise.runtime.registerCloseable
import io.ralraro.grpc.application.GrpcTemplateCommand
import io.ralraro.grpc.application.isTestProfile
import io.ralraro.grpc.command.config.GrpcMockConfig
import io.ralraro.grpc.proto.isProtoFile
import io.ralraro.grpc.stub.GrpcStub
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.waitForNotNull
import io.ralraro.stub.waitUntilConnectable
import java.io.File
import java.util.concurrent.TimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters

@Command(
    name = "mock",
    aliases = ["stub", "virtualize"],
    mixinStandardHelpOptions = true,
    description = ["Start a mock server using gRPC specifications"]
)
class GrpcMockServerCommand(
    private val reportOptions: InsightsReportOptions,
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar
) : GrpcTemplateCommand, RalraroMockRunner {
    private val lock = Any()
    private var shutdownRegistration: ShutdownRegistration? = null
    /**
     * Runs at most once and shares lock with restartStub, so shutdown cannot interleave with a
     * restart. The working directory is removed before the stub is stopped. An interrupt during
     * cleanup re-sets the thread's interrupt flag instead of propagating.
     */
    private val oneShotClose = OneShotClose(lock) {
        try {
            deleteDirectoryRecursively(File(".ralraro_grpc_working_dir"))
            onShutdown()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    var configFilePath: String? = null

    @Parameters(description = ["Contract file paths"], arity = "0..*")
    var contractPaths: List<String> = mutableListOf()

    @Option(names = ["--port"], required = false, description = ["Port for the gRPC stub"])
    var port: Int? = null

    @Option(names = ["--data", "--examples"], required = false, description = ["Directory in which examples may be found"])
    var dataDirs: List<String> = mutableListOf()

    @Option(names = ["--import-path"], required = false, description = ["Directory from which proto files are imported into the current file"])
    var importPaths: List<String>? = null

    @Option(names = ["--protoc-version"], required = false, description = ["protoc version under use"])
    var protocVersion: String? = null

    private var grpcStub: GrpcStub? = null

    init {
        setup(shutdownRegistrar)
    }

    override fun call(): Int {
        return try {
            val path = configFilePath ?: Configuration.configFilePath
            val config = loadConfig(path)
            // Paths given on the command line win; otherwise the config's stub contracts are used.
            val contracts = contractPaths.map { ContractPathData("", it) }.ifEmpty {
                Utilities.contractFilePathsFrom(path, ".ralraro", config.matchBranchEnabled) { it.stubContracts }
            }

            val specFiles = contracts.filter { File(it.path).isSpecFile() }

            startStub(specFiles, config)

            // Contracts without example dirs contribute nothing. The --data dirs are watched
            // alongside them.
            val exampleDirs = specFiles.map { it.exampleDirPaths ?: emptyList() }.flatten()
            val allDirs = exampleDirs + dataDirs

            StubServerWatcher(
                specFiles.map { it.path } +
                    config.examples +
                    allDirs
            ).watchForChanges {
                // The same specFiles and config are reused on every change, so edits to the config
                // file itself are not picked up by a restart.
                restartStub(specFiles, config)
            }

            0
        } catch(e: InterruptedException) {
            Thread.currentThread().interrupt()
            0
        } catch (e: Throwable) {
            logger.log(e)

            1
        }
    }

    private fun loadConfig(path: String): RalraroConfig {
        // The --data dirs are added to the config's examples so the stub serves them too.
        return loadRalraroConfigIfAvailableElseDefault(path).plusExamples(dataDirs)
    }

    override fun onShutdown() {
        consoleLog(StringLog("Shutting down gRPC stub servers"))
        stopStub()
    }

    override fun addShutdownHook(shutdownRegistrar: ShutdownRegistrar) {
        // Under the test profile no shutdown task is registered, so cleanup happens only through
        // close.
        if (isTestProfile()) return

        shutdownRegistration =
            shutdownRegistrar.registerCloseable(
                "enterprise.mock.grpc",
                CoreShutdownIntent.PREPARE_DATA,
                oneShotClose
            )
    }

    private fun stopStub() {
        grpcStub?.close()
        grpcStub = null
    }

    private fun startStub(contracts: List<ContractPathData>, config: RalraroConfig): GrpcStub {
        val mockConfig = selectContract(contracts, config)
        val resolvedPort = resolvePort(mockConfig)

        val gRPCStub = GrpcStub.createGrpcStub(
            resolvedPort,
            contracts.map { it.path },
            config,
            mockConfig,
            reportOptions
        )
        // The stub is stored before start, so stopStub can still close it if start throws, and
        // checkReadiness stops waiting and moves on to the connection check.
        grpcStub = gRPCStub

        logger.log(StringLog("Starting the server on port $resolvedPort"))
        gRPCStub.start()

        logger.boundary()
        logger.log(
            StringLog(
                "gRPC Stub server is running on 0.0.0.0:${resolvedPort}. Ctrl + C to stop."
            )
        )

        LogTail.storeSnapshot()

        return gRPCStub
    }

    private fun restartStub(contracts: List<ContractPathData>, config: RalraroConfig) {
        synchronized(lock) {
            // Once shutdown has begun, a file change must not start a fresh stub that nothing
            // would close.
            if (oneShotClose.hasStarted) return

            consoleLog(StringLog("Stopping gRPC servers..."))
            try {
                stopStub()
                consoleLog(StringLog("Stopped."))
            } catch (e: Throwable) {
                consoleLog(e, "Error gRPC stopping server")
            }

            try {
                startStub(contracts, config)
            } catch (e: Throwable) {
                consoleLog(e, "Error gRPC starting server")
            }
        }
    }

    /**
     * The first contract whose mock config loads wins, and load failures are skipped silently. CLI
     * --port and --protoc-version override that config, while CLI import paths are appended to it.
     * With no loadable contract, a config is built from the CLI values alone.
     */
    private fun selectContract(contracts: List<ContractPathData>, config: RalraroConfig): GrpcMockConfig {
        return contracts
            .firstNotNullOfOrNull { data ->
                runCatching { GrpcMockConfig.loadFromRalraroConfig(config, data.path) }.getOrNull()
            }?.let { contractMockConfig ->
                contractMockConfig.copy(
                    port = port ?: contractMockConfig.port,
                    protocVersion = protocVersion ?: contractMockConfig.protocVersion,
                    importPaths = contractMockConfig.importPaths + (importPaths ?: emptyList())
                )
            }
            ?: GrpcMockConfig.create(port, importPaths ?: emptyList(), protocVersion)
    }

    /**
     * A port from the mock config, including the CLI override, is used as is, even if it is busy.
     */
    private fun resolvePort(mockConfig: GrpcMockConfig?): Int {
        return mockConfig?.port ?: findAvailablePort()
    }

    // Falls back to a random free port only when the default port is requested and already taken
    private fun findAvailablePort(): Int {
        val requestedPort = port ?: 9000
        return if (requestedPort == 9000 && portIsInUse("0.0.0.0", requestedPort)) {
            findRandomFreePort()
        } else requestedPort
    }

    private fun File.isSpecFile(): Boolean {
        return isProtoFile()
    }

    /**
     * The registration is dropped first so the registered shutdown task does not also trigger the
     * close.
     */
    override fun close() {
        shutdownRegistration?.close()
        shutdownRegistration = null
        oneShotClose.close()
    }

    override suspend fun checkReadiness() {
        val config = loadRalraroConfigIfAvailableElseDefault(configFilePath)
        val timeout = config.stubStartTimeoutInMilliseconds.toDuration(DurationUnit.MILLISECONDS)
        // Each wait may use the full timeout, so readiness can take up to twice
        // stubStartTimeoutInMilliseconds.
        val stub = waitForNotNull(timeout, label = "gRPC Mock") { grpcStub }
        val (host, serverPort) = stub.getServerBinds()
        val isReady = waitUntilConnectable(host, serverPort, timeout)
        if (!isReady) {
            throw TimeoutException("gRPC Mock failed readiness check: $host:$serverPort, waited for $timeout")
        }
    }
}
