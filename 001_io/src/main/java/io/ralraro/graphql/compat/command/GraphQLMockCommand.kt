/*
 * Runs a GraphQL mock server from the command line. call() resolves contract paths, either from
 * arguments or from the config file filtered to GraphQL files, and merges their example
 * directories with --data. It then starts a GraphQLStub, registers a shutdown closeable, and
 * watches contracts and data directories so it can restart the stub on change. restartServers
 * holds the same lock that is passed to OneShotClose and does nothing once shutdown has started.
 * checkReadiness waits until stubServer is set, then checks every server bind for connectability
 * at the same time.
 */
package io.ralraro.graphql.compat.command

import application.findRandomFreePort
import application.portIsInUse
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.lifecycle.OneShotClose
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.StringLog
import io.ralraro.core.log.LogTail
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.StubServerWatcher
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.enterprise.runtime.registerCloseable
import io.ralraro.graphql.files.isGraphQlFile
import io.ralraro.graphql.compat.support.GraphQLReportDirs
import io.ralraro.graphql.compat.support.ProjectPaths
import io.ralraro.graphql.compat.support.StubEndpoint
import io.ralraro.graphql.stub.GraphQLStub
import io.ralraro.license.core.cli.Category
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.waitForNotNull
import io.ralraro.stub.waitUntilConnectable
import java.io.File
import java.util.concurrent.TimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import picocli.CommandLine

@CommandLine.Command(
    name = "mock",
    aliases = ["stub", "virtualize"],
    mixinStandardHelpOptions = true,
    description = ["Start a mock server using GraphQL specifications"]
)
@Category("GraphQL")
class GraphQLMockCommand(
    private val reportOptions: InsightsReportOptions,
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar
) : RalraroMockRunner {
    @CommandLine.Parameters(description = ["Contract file paths"], arity = "0..*")
    private var contractPaths: MutableList<String> = mutableListOf()

    @CommandLine.Option(names = ["--host"], description = ["Host for the http stub"], required = false)
    var host: String? = null

    @CommandLine.Option(
        names = ["--port"],
        description = ["Port for the http stub"],
        required = false,
        defaultValue = "9000"
    )
    /**
     * picocli applies defaultValue "9000" when it parses arguments, so this is usually non-null
     * and findFreePort only falls back to 9000 itself if no parse happened.
     */
    var port: Int? = null

    @CommandLine.Option(
        names = ["--data", "--examples"],
        description = ["Directory in which examples may be found"],
        required = false
    )
    var dataDirs: MutableList<String> = mutableListOf()

    /**
     * Set in call() to the project default when no contract paths are given; every later config
     * load (restart, readiness) reuses it.
     */
    var configFilePath: String? = null
    private var stubServer: GraphQLStub? = null
    private val lock = Any()
    private var shutdownRegistration: ShutdownRegistration? = null
    private val oneShotClose = OneShotClose(lock, ::shutdownHook)

    override fun call(): Int =
        try {
            // Reported in the load error: the CLI arguments, or every config path before GraphQL
            // filtering.
            var searchedPaths: List<String> = contractPaths
            val contractPathData = if (contractPaths.isEmpty()) {
                val ralraroConfigPath =
                    configFilePath ?: File(ProjectPaths.ContractFiles.ralraroConfigFilePath()).canonicalPath

                logger.debug("No contractPaths specified. Using configuration file named $ralraroConfigPath")
                configFilePath = ralraroConfigPath

                // searchedPaths is captured before the filter, so the error message also lists
                // config entries that were not GraphQL files.
                contractFilePathsFrom(ralraroConfigPath, ".ralraro") { source -> source.stubContracts }
                    .also { searchedPaths = it.map { data -> data.path } }
                    .filter { it.path.isGraphQlFile() }
            } else {
                // Explicit arguments are not checked with isGraphQlFile and carry no example
                // directories.
                contractPaths.map { ContractPathData("", it) }
            }

            // Explicit arguments always give a non-empty list, so only the config branch can reach
            // this throw.
            if (contractPathData.isEmpty()) {
                throw ContractException("Load Error -\nNo graphQL specification found at the following provided paths:\n$searchedPaths")
            }

            val ralraroConfig = loadRalraroConfigIfAvailableElseDefault(configFilePath)

            // Example directories from each contract come first, then --data entries; this local
            // shadows the field.
            val dataDirs = contractPathData.map { it.exampleDirPaths.orEmpty() }.flatten() + dataDirs

            startStub(contractPathData, dataDirs, ralraroConfig)
            // Registered only after startStub succeeds, so a failed start returns 1 with nothing
            // to deregister.
            shutdownRegistration = shutdownRegistrar.registerCloseable(
                name = "enterprise.mock.graphql",
                intent = CoreShutdownIntent.PREPARE_DATA,
                closeable = oneShotClose
            )

            // Restarts reuse these captured lists, so a config reload changes server settings but
            // not which contracts are loaded.
            val watchManifest = contractPathData.map { it.path } + dataDirs
            val stubServerWatcher = StubServerWatcher(watchManifest)
            stubServerWatcher.watchForChanges {
                restartServers(contractPathData, dataDirs)
            }

            0
        } catch (e: InterruptedException) {
            // Restores the interrupt flag and still reports success.
            Thread.currentThread().interrupt()
            0
        } catch (e: Throwable) {
            // Any other failure, including the ContractException above, is logged and yields exit
            // code 1.
            consoleLog(e)
            1
        }

    private fun startStub(
        contractPaths: List<ContractPathData>,
        dataDirs: List<String>,
        config: RalraroConfig = GraphQLReportDirs.defaultRalraroConfig()
    ): GraphQLStub {
        // Null when no contract yields an endpoint; host and port then come from options and
        // defaults.
        val endpoint = selectSpec(contractPaths, config)
        val serverHost = resolveHost(endpoint)
        val serverPort = resolvePort(endpoint)

        consoleLog(StringLog("Starting the server on port $serverPort"))

        val stub = GraphQLStub.createGraphQLStub(
            contractPaths,
            dataDirs,
            serverHost,
            serverPort,
            config,
            reportOptions
        ).also { stubServer = it }

        val protocol = "http"
        // Only the logged URL changes; the server still binds to serverHost.
        val displayHost = serverHost.replace("0.0.0.0", "localhost")
        logger.log(StringLog("GraphiQL is available on $protocol://$displayHost:$serverPort/_ralraro/graphiql"))
        logger.log(StringLog("Stub server is running on $protocol://$displayHost:$serverPort. Ctrl + C to stop."))
        logger.boundary()
        LogTail.storeSnapshot()

        return stub
    }

    private fun restartServers(contractPathData: List<ContractPathData>, dataDirs: List<String>) {
        synchronized(lock) {
            // Prevents starting a new server after shutdown has begun stopping the old one.
            if (oneShotClose.hasStarted) return

            consoleLog(StringLog("Stopping servers..."))
            // Stop and start sit in separate try blocks so a failed stop still attempts a start.
            try {
                stopServer()
                consoleLog(StringLog("Stopped."))
            } catch (e: Throwable) {
                consoleLog(e, "Error stopping server")
            }

            try {
                // Reloaded so edits to the config file take effect on each restart.
                val updatedRalraroConfig = loadRalraroConfigIfAvailableElseDefault(configFilePath)
                startStub(contractPathData, dataDirs, updatedRalraroConfig)
            } catch (e: Throwable) {
                consoleLog(e, "Error starting server")
            }
        }
    }

    private fun stopServer() {
        // Clearing the field makes checkReadiness wait again during a restart.
        stubServer?.close()
        stubServer = null
    }

    private fun selectSpec(
        contracts: List<ContractPathData>,
        config: RalraroConfig
    ): StubEndpoint? = contracts
        .firstNotNullOfOrNull { runCatching { StubEndpoint.Loader.load(config, it.path) }.getOrNull() }

    private fun resolveHost(endpoint: StubEndpoint?): String {
        val serverHostFromSpec = endpoint?.host()

        return serverHostFromSpec ?: host ?: "0.0.0.0"
    }

    private fun resolvePort(endpoint: StubEndpoint?): Int {
        val serverPortFromSpec = endpoint?.port()

        // A port from the spec overrides --port entirely.
        return serverPortFromSpec ?: findFreePort()
    }

    // Falls back to a random free port only when the default port is requested and already taken
    private fun findFreePort(): Int =
        (port ?: "9000".toInt())
            .let {
                // Example: port 9000 busy gives a random free port; --port 8080 busy returns 8080
                // unchanged.
                val portIsInUse = it.toString() == "9000" && portIsInUse("0.0.0.0", it)

                if (portIsInUse) findRandomFreePort() else it
            }

    private fun shutdownHook() {
        try {
            consoleLog(StringLog("Shutting down stub servers"))
            stopServer()
        } catch (e: InterruptedException) {
            // Only interruption is caught here; other errors from stopServer reach the caller.
            Thread.currentThread().interrupt()
        }
    }

    override fun close() {
        // Deregisters first, then closes the same OneShotClose instance the registrar was holding.
        shutdownRegistration?.close()
        shutdownRegistration = null
        oneShotClose.close()
    }

    override suspend fun checkReadiness() {
        val loadedRalraroConfig = loadRalraroConfigIfAvailableElseDefault(configFilePath)
        // The same timeout bounds both waiting for the stub and each connect check.
        val timeout = loadedRalraroConfig.stubStartTimeoutInMilliseconds.toDuration(DurationUnit.MILLISECONDS)

        // stubServer is set inside startStub, so this waits out both the initial start and a
        // restart.
        val runningStub = waitForNotNull(timeout, component = "GraphQL Mock") { stubServer }
        val activeHosts = runningStub.getServerBinds()

        // Checks run concurrently, so the total wait is about one timeout rather than one per
        // bind.
        val actualReadiness = coroutineScope {
            activeHosts.map { bind ->
                async { bind to waitUntilConnectable(bind.first, bind.second, timeout) }
            }.awaitAll()
        }

        val failedChecks = actualReadiness.filter { !it.second }

        if (failedChecks.isNotEmpty()) {
            val failedHosts = failedChecks.map { it.first }.joinToString { "${it.first}:${it.second}" }
            throw TimeoutException("GraphQL Mock failed readiness check: $failedHosts, waited for $timeout")
        }
    }
}
