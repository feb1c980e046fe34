// Stand-in for the missing shared library: application.StubCommand (written from its callers).
package application

import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.commons.shutdown.ShutdownTask
import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.configFilePath
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.commands.InsightsReportOptionsWithConfig
import io.ralraro.stub.HttpStub
import io.ralraro.stub.RalraroConfigSource
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.RequestHandler
import io.ralraro.stub.contractInfoToHttpExpectations
import io.ralraro.stub.waitForNotNull
import io.ralraro.stub.waitUntilConnectable
import io.ralraro.test.CtrfOpenApiOperation
import io.ralraro.test.TestResultRecord
import io.ralraro.test.writeOpenApiCtrfReport
import picocli.CommandLine
import java.io.File
import kotlin.time.Duration.Companion.milliseconds

/**
 * OpenAPI mock server: serves the specifications given (else the stub specifications of the config file) with their
 * examples. call() starts the server and returns; close() stops it and writes its usage report.
 */
@CommandLine.Command(
    name = "stub",
    aliases = ["mock", "virtualize"],
    mixinStandardHelpOptions = true,
    description = ["Start a mock server from OpenAPI specifications and their examples"],
)
class StubCommand(
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar,
    private val enableRecordMetrics: Boolean = false,
    private val insightsReportOptions: InsightsReportOptionsWithConfig? = null,
) : RalraroMockRunner {
    @CommandLine.Parameters(arity = "0..*", paramLabel = "<specification>", description = ["Specifications to mock (default: the stub specifications of the config file)"])
    var contractPaths: List<String> = emptyList()

    @CommandLine.Option(names = ["--host"], description = ["Host to listen on (default: 0.0.0.0)"])
    var host: String? = null

    @CommandLine.Option(names = ["--port"], description = ["Port to listen on (default: 9000)"])
    var port: Int? = null

    @CommandLine.Option(names = ["--data", "--examples"], description = ["More directories of examples"])
    var dataDirs: List<String> = emptyList()

    @CommandLine.Option(names = ["--strict"], description = ["Answer only requests that match an example; reject examples that match no specification"])
    var strictMode: Boolean = false

    @CommandLine.Option(names = ["--config"], description = ["Config file (default: the ralraro config file of the current directory)"])
    var configFile: String? = null

    /** Handlers that answer some requests before the examples and specifications do (e.g. the _ralraro endpoints). */
    var requestHandlers: List<RequestHandler> = emptyList()

    private val lock = Any()
    private var stub: HttpStub? = null
    private var closed = false
    private var shutdownRegistration: ShutdownRegistration? = null
    private var reportDirectory: File? = null
    private var servedOperations: List<CtrfOpenApiOperation> = emptyList()

    fun setRalraroConfigPath(path: String) {
        configFile = path
    }

    /** What the mock answered so far, one record per request. */
    fun ctrfTestResultRecords(): List<TestResultRecord> = stub?.ctrfTestResultRecords().orEmpty()

    override fun call(): Int =
        try {
            val configPath = configFile ?: insightsReportOptions?.configPath ?: configFilePath
            val config = loadRalraroConfigIfAvailableElseDefault(configPath)
            val contracts = contractPaths.map { ContractPathData("", File(it).canonicalPath) }.ifEmpty {
                if (File(configPath).isFile) contractFilePathsFrom(configPath, WorkingDirectory.DEFAULT_WORKING_DIRECTORY) { it.stubContracts } else emptyList()
            }
            if (contracts.isEmpty()) {
                logger.log("No specifications to mock: give them as arguments or in the config file $configPath")
                1
            } else {
                val loaded = StubLoaderEngine().loadStubs(contracts, dataDirs, configPath, strictMode)
                // Config entries that name a port or base URL are served there, unless --host or --port is given.
                val specToBaseUrl = if (host != null || port != null || contracts.none { it.baseUrl != null || it.port != null }) emptyMap()
                else loaded.zip(contracts).associate { (stub, contract) -> stub.first.path to (contract.baseUrl ?: "http://0.0.0.0:${contract.port ?: 9000}") }
                val server = HttpStub(
                    features = loaded.map { it.first },
                    rawHttpStubs = contractInfoToHttpExpectations(loaded.map { (feature, stubs) -> feature to stubs + feature.exampleStubs() }),
                    host = host ?: "0.0.0.0",
                    port = port ?: 9000,
                    log = ::consoleLog,
                    strictMode = strictMode,
                    ralraroConfigSource = RalraroConfigSource.fromConfigObject(config),
                    specToBaseUrlMap = specToBaseUrl,
                )
                requestHandlers.forEach(server::registerHandler)
                reportDirectory = config.getReportDirPath("stub").toFile()
                servedOperations = loaded.flatMap { (feature, _) -> feature.scenarios.map { CtrfOpenApiOperation(feature.path, it.path, it.method, it.status, it.requestContentType) } }
                synchronized(lock) { stub = server }
                shutdownRegistration = shutdownRegistrar.register(ShutdownTask("core.mock.openapi", CoreShutdownIntent.PREPARE_DATA) { close() })
                server.printStartupMessage()
                if (enableRecordMetrics) logger.log("Recording the requests served, for reports")
                0
            }
        } catch (e: Throwable) {
            consoleLog(e, "Could not start the mock server")
            1
        }

    override suspend fun checkReadiness() {
        val server = waitForNotNull(30_000.milliseconds, name = "OpenAPI mock server") { synchronized(lock) { stub } }
        server.getServerBinds().forEach { (bindHost, bindPort) ->
            val reachableHost = if (bindHost == "0.0.0.0" || bindHost == "::") "localhost" else bindHost
            check(waitUntilConnectable(reachableHost, bindPort, 30_000.milliseconds)) { "OpenAPI mock server is not reachable on $reachableHost:$bindPort" }
        }
    }

    override fun close() {
        val server = synchronized(lock) {
            if (closed) return
            closed = true
            stub
        } ?: return
        runCatching { shutdownRegistration?.close() }
        server.close()
        // The usage report: what the mock answered, per operation of its specifications.
        reportDirectory?.let { directory ->
            runCatching { writeOpenApiCtrfReport(server.ctrfTestResultRecords(), directory, RawReportType.MOCK, insightsReportOptions, configFile, servedOperations) }
                .onFailure { consoleLog("Could not write the mock usage report: ${it.message}") }
        }
    }
}
