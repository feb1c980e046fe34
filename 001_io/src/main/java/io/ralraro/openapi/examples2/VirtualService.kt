/*
 * Runs an embedded Ktor server on Netty that answers HTTP requests with responses chosen by
 * ExampleBuilder handlers built from specification stubs. Construction builds a default handler
 * from the given feature stubs, and it builds the engine environment. start() then keys handlers
 * by spec file name, one per contract file under contractDir plus one per given spec. It then
 * prepares log files, starts the engine and watches the spec directories. A Call-phase interceptor
 * picks a handler from the X-Ralraro-Spec-Id header, responds and logs through a per-spec logger.
 * File changes rebuild or reload handlers, and the handlers and loggers maps are shared between
 * request handling and the watcher callback.
 */
package io.ralraro.openapi.examples2

import application.StubLoaderEngine
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.ApplicationEngineEnvironmentBuilder
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticResources
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.plugins.cors.CORSConfig
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.doublereceive.DoubleReceive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Configuration
import io.ralraro.core.Feature
import io.ralraro.core.VirtualServiceConfiguration.VSLogMode
import io.ralraro.core.config.LoggingConfiguration
import io.ralraro.core.log.ConsolePrinter
import io.ralraro.core.log.HttpLogMessage
import io.ralraro.core.log.LogDirectory
import io.ralraro.core.log.LogStrategy
import io.ralraro.core.log.TextFilePrinter
import io.ralraro.core.log.consoleLog
import io.ralraro.core.log.logger
import io.ralraro.core.log.newLogger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.route.modules.HealthCheckModule
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.mock.ScenarioStub
import io.ralraro.openapi.common.NEW_LINE
import io.ralraro.openapi.checks.FileWatcher
import io.ralraro.openapi.checks.HttpMethodCheck
import io.ralraro.openapi.checks.PostResponseIdCheck
import io.ralraro.openapi.checks.ScenarioCheck
import io.ralraro.openapi.checks.VirtualServiceCommand
import io.ralraro.stub.ContractStub
import io.ralraro.stub.CouldNotParseRequest
import io.ralraro.stub.badRequest
import io.ralraro.stub.endPointFromHostAndPort
import io.ralraro.stub.internalServerError
import io.ralraro.stub.ktorHttpRequestToHttpRequest
import io.ralraro.stub.respondToKtorHttpResponse
import io.ralraro.test.LegacyHttpClient
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * host and port feed both the server connector and the client. A non-null contractDir gives each
 * contract file its own handler, selected by header; without it every request is served by
 * defaultHandler. logDir enables per-spec log files. stopTimeout is used in stop() as both the
 * grace period and the timeout.
 */
class VirtualService(
    host: String = "127.0.0.1",
    port: Int = 9000,
    private val featureStubs: List<Pair<Feature, List<ScenarioStub>>> = emptyList(),
    private val contractDir: File? = null,
    private val specPaths: List<String> = emptyList(),
    private val logDir: File? = null,
    private val logMode: VSLogMode,
    private val configPath: String = Configuration.configFilePath,
    private val stopTimeout: Long = 2000,
) : ContractStub {
    /**
     * Loads the stubs for one spec path at a time in loadSpecStubs and is reused for every later
     * reload.
     */
    private val stubLoader = StubLoaderEngine()
    /**
     * Maps a spec file name, not its full path, to its handler, and a request names its handler by
     * this key in the X-Ralraro-Spec-Id header. For example, '/specs/orders.yaml' is served under
     * 'orders.yaml'. Specs with the same file name in different directories share one key.
     */
    private val handlers = ConcurrentHashMap<String, ExampleBuilder>()
    /**
     * Caches one LogStrategy per name, such as 'vs' for service messages or a spec id for request
     * logs.
     */
    private val loggers = ConcurrentHashMap<String, LogStrategy>()
    /**
     * Stays null until startServer reaches watching, and is replaced on each startWatcher call
     * after the previous watcher is stopped.
     */
    private var fileWatcher: FileWatcher? = null
    /**
     * Errors found by reportSpecErrors are only printed and do not stop construction. Any
     * exception while building falls back to a handler with no features or stubs, so the server
     * can still start.
     */
    private val defaultHandler = try {
        featureStubs.reportSpecErrors()
        logExamples(featureStubs)
        val features = featureStubs.map { (feature, _) -> feature }
        val stubs = featureStubs.flatMap { (_, stubData) -> stubData }
        ExampleBuilder(features, stubs, configPath)
    } catch (e: Throwable) {
        consoleLog(e, "Error while creating the default virtual service handler: ")
        createEmptyHandler()
    }
    /**
     * The module lambda, and with it routing and the interceptor, runs when the engine starts, so
     * nothing is served before start().
     */
    private val engineEnvironment = applicationEngineEnvironment {
        configureEngine(this@VirtualService, host, port, this)
    }
    /**
     * Created at construction but only started in startServer; configureNetty adjusts its Netty
     * configuration.
     */
    private val engine =  embeddedServer(Netty, engineEnvironment, configure = ::configureNetty)

    override val client: LegacyHttpClient = LegacyHttpClient(
        endPointFromHostAndPort(
            host,
            port,
            null
        )
    )

    override fun setExpectation(json: String) { }

    override fun close() { }

    /**
     * The steps run in startServer: handlers and log files are set up before the engine starts,
     * and watching begins after it.
     */
    fun start(): Unit? = VirtualServiceCommand.runWithLogMode(logMode) { startServer(this) }

    private fun prepareLogFiles(paths: Set<String>) = VirtualServiceCommand.runWithLogMode(logMode) { createLogFiles(this, paths) }

    /**
     * Re-keys each full spec path by its file name. When several paths share a name, the one
     * iterated last stays.
     */
    private fun registerHandlers(map: Map<String, ExampleBuilder>) {
        map.forEach { (specPath, handler) -> handlers[fileName(specPath)] = handler }
    }

    /**
     * Walks contractDir recursively and builds a separate handler for each contract file, keyed by
     * its canonical absolute path. A file that fails to load gets an empty handler instead of
     * aborting the walk. Without a contract directory the result is empty.
     */
    private fun loadDirectoryHandlers(): Map<String, ExampleBuilder> {
        return contractDir?.run {
            walkTopDown().filter { it.isContractFile() }.associate {
                val specPath = it.canonicalFile.absolutePath
                specPath to createHandler(specPath)
            }
        } ?: emptyMap()
    }

    /**
     * Gathers the paths of the given features, their specification files and the explicit
     * specPaths. It canonicalizes them and maps every one to the shared defaultHandler, so each of
     * those file names becomes a valid spec id that reaches the same handler.
     */
    private fun loadSpecHandlers(): Map<String, ExampleBuilder> {
        return collectSpecPaths(featureStubs)
            .plus(specPaths.map { File(it).canonicalFile.absolutePath })
            .toSet()
            .associate { File(it).canonicalFile.absolutePath to defaultHandler }
    }

    private fun watchFiles(paths: Set<String>): Unit? {
        return VirtualServiceCommand.runWithLogMode(logMode) { startWatcher(paths, this) }
    }

    private fun handleFileChange(path: Path, paths: Set<String>) {
        VirtualServiceCommand.runWithLogMode(logMode) { restartForChangedFile(this, path, paths) }
    }

    /**
     * Reloads the handler registered under the changed file's name in place, so requests keep
     * reaching the same object.
     */
    private fun restartService(specPath: String) {
        logger.log("Restarting the virtual service for '$specPath'..")
        val handler = handlers[fileName(specPath)]
        // The default handler serves every spec given without a contract directory, so it is
        // reloaded with all of them, not with the changed one alone.
        val reloadedSpecPaths = if (handler === defaultHandler) loadSpecHandlers().keys else setOf(specPath)
        try {
            // For the default handler, each spec path is loaded separately and the features and
            // stubs are concatenated. For example, two specs yielding 1 and 2 features give one
            // reload with 3.
            val loaded = reloadedSpecPaths.map { loadFeatureStubs(it) }
            handler?.reload(loaded.flatMap { it.first }, loaded.flatMap { it.second })
        } catch (e: Throwable) {
            VirtualServiceCommand.runWithLogMode(logMode) { logRestartFailure(e, specPath) }
            handler?.reload(emptyList(), emptyList())
            return
        }
        VirtualServiceCommand.runWithLogMode(logMode) { logRestarted(specPath) }
    }

    /**
     * Used for contract directory files at startup and for newly seen files. Failures are printed
     * and replaced by an empty handler, so the key still resolves.
     */
    private fun createHandler(specPath: String): ExampleBuilder {
        return try {
            val (features, stubData) = loadFeatureStubs(specPath)
            ExampleBuilder(features, stubData, configPath)
        } catch (e: Throwable) {
            VirtualServiceCommand.runWithLogMode(logMode) { logCreationFailure(e, specPath) }
            createEmptyHandler()
        }
    }

    /**
     * Passes no configPath, unlike the other ExampleBuilder constructions.
     */
    private fun createEmptyHandler(): ExampleBuilder {
        return ExampleBuilder(emptyList(), emptyList())
    }

    private fun loadFeatureStubs(specPath: String): Pair<List<Feature>, List<ScenarioStub>> {
        return VirtualServiceCommand.runWithLogMode(logMode) { loadSpecStubs(this, specPath) }
    }

    /**
     * Uses absolutePath without resolving links; loadSpecHandlers canonicalizes the result
     * afterwards. A feature without a specification contributes only its own path.
     */
    private fun collectSpecPaths(features: List<Pair<Feature, List<ScenarioStub>>>): Set<String> {
        return features
            .map { (feature, _) -> feature }
            .flatMap { feature ->
                listOfNotNull(
                    File(feature.path).absolutePath,
                    feature.specification?.let { File(it).absolutePath }
                )
            }
            .toSet()
    }

    /**
     * Gives both the handler key and the log file base name; for example, '/a/b/orders.yaml'
     * becomes 'orders.yaml'.
     */
    private fun fileName(path: String): String = File(path).name

    private fun logExamples(features: List<Pair<Feature, List<ScenarioStub>>>) = VirtualServiceCommand.runWithLogMode(logMode) {
        printExamples(features)
    }

    /**
     * computeIfAbsent creates the logger once per name even when requests run concurrently. A
     * blank name, as from a missing spec id header, gets a console-only logger.
     */
    private fun loggerFor(name: String): LogStrategy = loggers.computeIfAbsent(name) { createLogger(this, name) }

    /**
     * Points the shared global logger at the 'vs' logger. It is called before startup, before
     * handling a file change and after every request.
     */
    private fun applyVirtualServiceLogger() {
        logger = loggerFor("vs")
    }

    /**
     * Stops the watcher before the engine. Both Ktor stop arguments use stopTimeout, as grace
     * period and hard timeout in milliseconds.
     */
    fun stop() {
        fileWatcher?.stop()
        engine.stop(stopTimeout, stopTimeout)
    }

    companion object {
        /**
         * Runs every scenario check on every scenario of every feature and keeps the messages that
         * come back. For example, 3 scenarios and 2 checks can produce up to 6 errors. Returns
         * null when nothing is found; otherwise it returns the joined message, which is also
         * printed to the console.
         */
        fun List<Pair<Feature, List<ScenarioStub>>>.reportSpecErrors(): String? {
            val scenarios = this.flatMap { (feature, _) -> feature.scenarios }
            val errors = scenarios.flatMap { scenario -> scenarioCheckers.mapNotNull { it.validate(scenario) } }
            if (errors.isEmpty()) return null

            val errorMessage = buildString {
                append("$NEW_LINE${NEW_LINE}The following errors were found in the specifications:$NEW_LINE")
                val message = errors.joinToString(NEW_LINE)
                append(message)
            }

            consoleLog(Exception(errorMessage))
            return errorMessage
        }

        /**
         * Each check yields a message for a failing scenario or null, and mapNotNull drops the
         * nulls.
         */
        private val scenarioCheckers: List<ScenarioCheck> = listOf(
            HttpMethodCheck(),
            PostResponseIdCheck(),
        )

        /**
         * Requires a regular file, so directories found by walkTopDown are skipped before the path
         * check.
         */
        private fun File.isContractFile(): Boolean =
            this.isFile && io.ralraro.core.isContractFile(
                this.absolutePath
            )

        /**
         * Unknown JSON properties are ignored on input, and output is pretty-printed.
         */
        private fun configureMapper(mapper: ObjectMapper) {
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mapper.enable(SerializationFeature.INDENT_OUTPUT)
        }

        private fun configureContentNegotiation(config: ContentNegotiationConfig) {
            config.jackson {
                configureMapper(this)
            }
        }

        /**
         * Allows the listed methods, every request header and any origin host, with credentials
         * and non-simple content types.
         */
        private fun configureCors(config: CORSConfig) {
            config.allowMethod(HttpMethod.Options)
            config.allowMethod(HttpMethod.Get)
            config.allowMethod(HttpMethod.Post)
            config.allowMethod(HttpMethod.Put)
            config.allowMethod(HttpMethod.Delete)
            config.allowMethod(HttpMethod.Patch)
            config.allowHeaders { true }
            config.allowCredentials = true
            config.allowNonSimpleContentTypes = true
            config.anyHost()
        }

        /**
         * Sets the size of the Netty event group that processes calls to 20.
         */
        private fun configureNetty(configuration: NettyApplicationEngine.Configuration) {
            configuration.callGroupSize = 20
        }

        /**
         * The swagger-ui resources are served from the root path. The /openapi.yaml route exists
         * only without a contract directory. It reads the first default feature's file and applies
         * its implicit overlay, or answers 404 when there are no features. The feature list is
         * read once, when routing is configured.
         */
        private fun configureRouting(vs: VirtualService, routing: Routing) {
            routing.staticResources("/", "swagger-ui")

            if (vs.contractDir == null) {
                val features = vs.defaultHandler.features

                routing.get("/openapi.yaml") {
                    val featurePath = features.firstOrNull()?.path ?: return@get call.respond(HttpStatusCode.NotFound)
                    val overlay = OpenApiSpecification.getImplicitOverlayContent(featurePath)
                    val response = OpenApiSpecification.applyOverlay(
                        File(featurePath).readText(),
                        overlay
                    )

                    call.respond(response)
                }

            }
        }

        private fun configureApplication(
            builder: ApplicationEngineEnvironmentBuilder,
            vs: VirtualService,
            host: String,
            port: Int,
            application: Application,
        ) {
            // DoubleReceive allows the request body to be received more than once within one call.
            application.install(DoubleReceive)
            application.install(ContentNegotiation, ::configureContentNegotiation)
            application.install(CORS, ::configureCors)
            application.routing {
                configureRouting(vs, this)
            }

            // Intercepts every call in the Call phase. Each branch below either responds and
            // returns, or returns without responding and lets the pipeline continue.
            application.intercept(ApplicationCallPipeline.ApplicationPhase.Call) {
                val log = HttpLogMessage()
                // Starts with the 'vs' logger, so a failure before the spec id is read is still
                // logged.
                var requestLogger = vs.loggerFor("vs")
                LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.MOCK, listOf(RalraroProtocol.HTTP), emptySet())
                try {
                    val httpRequest = ktorHttpRequestToHttpRequest(call)
                    log.addRequestWithCurrentTime(httpRequest)
                    // Returning without a response lets the call continue to the health check
                    // handling installed by HealthCheckModule below.
                    if (HealthCheckModule.isHealthCheckRequest(httpRequest)) return@intercept
                    // A missing header becomes an empty string. That selects a console-only logger
                    // and, without a contract directory, passes checkSpecId.
                    val specId = httpRequest.headers["X-Ralraro-Spec-Id"] ?: ""
                    // The logger is chosen before validation, so a rejected id still logs to its
                    // own file when '<id>.log' resolves inside logDir.
                    requestLogger = vs.loggerFor(specId)
                    if (vs.checkSpecId(this, specId, log)) return@intercept
                    // Without a contract directory the header only has to name a known spec, and
                    // the default handler answers every request.
                    val actualHandler = if (vs.contractDir == null) {
                        vs.defaultHandler
                    } else {
                        vs.handlers[specId]
                    }

                    if (actualHandler == null) {
                        val error = badRequest("Could not serve the request due to invalid spec or unavailable request handler for the provided request.")
                        log.addResponseWithCurrentTime(error)
                        respondToKtorHttpResponse(call, error)
                        return@intercept
                    }
                    // The handler's result carries the response and a delay in milliseconds that
                    // is applied when responding.
                    val mostSimilarResponse = actualHandler.handle(httpRequest)
                    respondToKtorHttpResponse(
                        call,
                        mostSimilarResponse.response.response,
                        mostSimilarResponse.response.delayInMilliSeconds
                    )
                    // In REQUEST_RESPONSE mode only the inner response is logged, stamped with the
                    // current time. Otherwise the whole handler response object is passed to the
                    // log.
                    if (vs.logMode == VSLogMode.REQUEST_RESPONSE) {
                        log.addResponseWithCurrentTime(mostSimilarResponse.response.response)
                    } else {
                        log.addResponse(mostSimilarResponse.response)
                    }
                } catch (contractException: ContractException) {
                    // A contract mismatch answers 400 with the exception's report as the body.
                    val badRequestResponse = badRequest(contractException.report())
                    log.addResponseWithCurrentTime(badRequestResponse)
                    respondToKtorHttpResponse(call, badRequestResponse)
                } catch (e: CouldNotParseRequest) {
                    val badRequestResponse = badRequest("Could not parse request")
                    log.addResponseWithCurrentTime(badRequestResponse)
                    respondToKtorHttpResponse(call, badRequestResponse)
                } catch (e: Throwable) {
                    // Any other error answers 500 with the cause message, a blank line, and then
                    // the full stack trace.
                    val failureResponse =
                        internalServerError(
                            "${exceptionCauseMessage(e)}$NEW_LINE$NEW_LINE${e.stackTraceToString()}"
                        )
                    log.addResponseWithCurrentTime(failureResponse)
                    respondToKtorHttpResponse(call, failureResponse)
                } finally {
                    // Runs on every exit, including health checks and early returns, so each call
                    // is logged once and the global logger returns to 'vs'.
                    requestLogger.log(log)
                    vs.applyVirtualServiceLogger()
                }
            }

            HealthCheckModule.configureHealthCheckModule(application)

            // The connector binds the host and port given to the constructor.
            builder.connector {
                this.host = host
                this.port = port
            }
        }

        private fun configureEngine(
            vs: VirtualService,
            host: String,
            port: Int,
            builder: ApplicationEngineEnvironmentBuilder
        ) {
            builder.apply {
                module {
                    configureApplication(builder, vs, host, port, this)
                }
            }
        }

        /**
         * The steps run in order: set the global logger, merge the directory and spec handlers,
         * prepare log files, register the handlers, start the engine, and watch the files. When a
         * path is a key in both maps, the default handler wins, because the right-hand map of +
         * overrides. If the engine fails to start, the error is printed and rethrown, and no
         * watcher starts.
         */
        private fun startServer(vs: VirtualService): Unit? {
            vs.applyVirtualServiceLogger()
            val handlers = vs.loadDirectoryHandlers() + vs.loadSpecHandlers()

            vs.prepareLogFiles(handlers.keys)
            vs.registerHandlers(handlers)
            try {
                vs.engine.start()
            } catch (e: Throwable) {
                consoleLog(e, "Error starting the server: ")
                throw e
            }
            return vs.watchFiles(handlers.keys)
        }

        /**
         * Without a contract directory the parent directory of each spec is watched, one entry per
         * path even when parents repeat. With a contract directory, only that directory is
         * watched.
         */
        private fun startWatcher(paths: Set<String>, vs: VirtualService): Unit? {
            logger.log("Watching for changes in the files:${NEW_LINE}${paths.joinToString(NEW_LINE)}")
            val watchedDirs = if (vs.contractDir == null) {
                paths.map { File(it).canonicalFile.parentFile.path }
            } else {
                setOf(vs.contractDir.canonicalFile.path)
            }
            vs.fileWatcher?.stop()
            vs.fileWatcher = FileWatcher(watchedDirs.toList())
            // Every change event goes through handleFileChange with the path set fixed at this
            // call.
            return vs.fileWatcher?.start(false) { path -> onWatchedPathChanged(vs, paths, path) }
        }

        private fun onWatchedPathChanged(vs: VirtualService, paths: Set<String>, path: Path) {
            vs.handleFileChange(path, paths)
        }

        /**
         * Files that are not contracts are skipped. A contract file outside the startup set gets a
         * fresh handler and log file before the restart. Because that set is never updated, later
         * changes to the same file repeat this registration.
         */
        private fun restartForChangedFile(vs: VirtualService, path: Path, paths: Set<String>) {
            vs.applyVirtualServiceLogger()
            val specPath = path.toFile().canonicalFile.absolutePath
            if (!io.ralraro.core.isContractFile(specPath)) {
                consoleLog("Skipping restart for '$specPath' as it is not a valid contract file.")
                return
            }
            if (!paths.contains(specPath)) {
                logger.log("Spec file '$specPath' is not in the list of watched files. Registering the same...")
                vs.handlers[vs.fileName(specPath)] = vs.createHandler(specPath)
                vs.prepareLogFiles(setOf(specPath))
            }

            // For a newly registered file, this loads the spec a second time, right after
            // createHandler did.
            vs.restartService(specPath)
        }

        private fun createLogFiles(vs: VirtualService, paths: Set<String>) {
            val logDir = vs.logDir ?: return

            paths.forEach { specPath ->
                try {
                    val logFileName = "${vs.fileName(specPath)}.log"
                    val logFile = logDir.resolve(logFileName)
                    if (!logFile.exists()) {
                        logFile.appendText("Request-Response logs will be available here.")
                    }
                } catch (e: Throwable) {
                    consoleLog(e, "Error creating log file for spec path '$specPath'. This may lead to issues in logging requests and responses for this spec.")
                }
            }
        }

        private fun logRestartFailure(e: Throwable, specPath: String) {
            consoleLog(
                e,
                "Virtual service restart failed for '$specPath'. No requests could be served with proper responses until the relevant issue is fixed."
            )
        }

        private fun logRestarted(specPath: String) {
            consoleLog("Virtual service restarted for '$specPath'")
        }

        private fun logCreationFailure(e: Throwable, specPath: String) {
            consoleLog(
                e,
                "Error while creating virtual service for the spec: $specPath. No requests could be served with proper responses until the relevant issue is fixed. Registering an empty virtual service."
            )
        }

        /**
         * Loads one spec through the shared StubLoaderEngine. A load error is printed and rethrown
         * so that createHandler and restartService can fall back. Spec errors are reported and the
         * examples listed before features and stubs are split apart.
         */
        private fun loadSpecStubs(vs: VirtualService, specPath: String): Pair<List<Feature>, List<ScenarioStub>> {
            val loadedStubs = try {
                vs.stubLoader.loadStubs(
                    listOf(ContractPathData("", specPath)),
                    emptyList(),
                    vs.configPath,
                    false
                )
            } catch (e: Throwable) {
                consoleLog(e, "Error while loading stubs for the spec: $specPath")
                throw e
            }

            loadedStubs.reportSpecErrors()
            vs.logExamples(loadedStubs)

            val features = loadedStubs.map { (feature, _) -> feature }
            val stubs = loadedStubs.flatMap { (_, stubData) -> stubData }
            return features to stubs
        }

        /**
         * Lists external examples by their file path, printing an empty string for stubs without
         * one. Inline examples are listed by the keys of each feature's stubsFromExamples.
         */
        private fun printExamples(loadedStubs: List<Pair<Feature, List<ScenarioStub>>>) {
            val scenarioStubs = loadedStubs.flatMap { (_, stubData) -> stubData }
            val features = loadedStubs.map { (feature, _) -> feature }

            logger.log("${NEW_LINE}External examples:")
            if (scenarioStubs.isEmpty()) {
                logger.log("  No external examples found.")
            } else {
                logger.log("  Injecting the following external examples into the stub server's state:")
                scenarioStubs.forEach {
                    logger.log("  ${it.filePath ?: ""}")
                }
            }
            logger.log("${NEW_LINE}Inline examples:")
            if (features.none { feature -> feature.stubsFromExamples.isNotEmpty() }) {
                logger.log("  No inline examples found.")
            } else {
                logger.log("  Injecting the following inline examples into the stub server's state:")
                features.forEach { feature ->
                    feature.stubsFromExamples.keys.forEach {
                        logger.log("  $it")
                    }
                }
            }
        }

        /**
         * Every logger prints to the console. File output is added only when logDir is set, the
         * name is not blank and '<name>.log' resolves directly inside logDir.
         */
        private fun createLogger(vs: VirtualService, name: String): LogStrategy {
            val logPrinters = if (vs.logDir != null && name.isNotBlank() && isInsideDirectory(vs.logDir, "$name.log")) {
                listOf(ConsolePrinter, TextFilePrinter(LogDirectory(vs.logDir, "$name.log")))
            } else {
                listOf(ConsolePrinter)
            }

            val loggingConfiguration = LoggingConfiguration.Companion.LoggingFromOpts(
                false,
            )

            return newLogger(logPrinters, LoggingConfiguration.from(loggingConfiguration))
        }

        /**
         * Compares canonical paths, so '../x.log' or 'sub/x.log' resolve outside the base
         * directory itself and give false, while 'orders.yaml.log' gives true.
         */
        private fun isInsideDirectory(directory: File, fileName: String): Boolean {
            val base = directory.canonicalFile
            return File(base, fileName).canonicalFile.parentFile == base
        }
    }

    // Returns true when an error response has already been sent for the request.
    private suspend fun checkSpecId(
        context: PipelineContext<Unit, ApplicationCall>,
        specId: String,
        message: HttpLogMessage,
    ): Boolean {
        // With a contract directory every request must name its spec, so an empty or blank header
        // is rejected with 400.
        if (contractDir != null && specId.isBlank()) {
            val badRequestResponse = badRequest("Missing required 'X-Ralraro-Spec-Id' header in the request. Please include a valid spec ID to identify which specification to use for this request.")
            message.addResponseWithCurrentTime(badRequestResponse)
            respondToKtorHttpResponse(context.call, badRequestResponse)
            return true
        }

        // In either mode, a non-blank id must match a registered file name such as 'orders.yaml',
        // or the request gets 400.
        if (specId.isNotBlank() && !handlers.containsKey(specId)) {
            val badRequestResponse = badRequest("Could not find a request handler for the specId '$specId'")
            message.addResponseWithCurrentTime(badRequestResponse)
            respondToKtorHttpResponse(context.call, badRequestResponse)
            return true
        }

        return false
    }
}
