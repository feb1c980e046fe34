/*
 * Builds and wires an embedded Netty HTTP server for linting: createEngine makes one plain or TLS
 * connector and attaches the module, and configure is that module's body, installing optional JWT
 * authentication, strict JSON content negotiation, exception-to-response mapping, lifecycle hooks
 * and the routes. The probe routes and the OpenAPI route first resolve an X-Request-Id, and an
 * unusable one is answered with a 400 carrying a freshly generated id. Responses go out through
 * respondJson or respondError, which set the X-Request-Id and no-store headers and emit structured
 * EventLog entries. On shutdown the stopping hook flags the ServerInstance before the stopped hook
 * shuts down the insights publisher within stopTimeout.
 */
package io.ralraro.enterprise.exec.internal.insights

import com.auth0.jwk.JwkProvider
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.cfg.CoercionAction
import com.fasterxml.jackson.databind.cfg.CoercionInputShape
import com.fasterxml.jackson.databind.type.LogicalType
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationStarted
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.ApplicationStopping
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.auth.authentication
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.EngineSSLConnectorBuilder
import io.ktor.server.engine.ApplicationEngineEnvironmentBuilder
import io.ktor.server.http.content.staticResources
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.request.httpMethod
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ralraro.enterprise.exec.linter.codes.LintServerErrorCode
import io.ralraro.enterprise.exec.linter.dto.ApiErrorDetail
import io.ralraro.enterprise.exec.linter.dto.ApiErrorResponse
import io.ralraro.enterprise.exec.linter.dto.HealthStatusResponse
import io.ralraro.license.core.LicenseV3
import java.net.URI
import java.time.Clock
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CancellationException

/*
 * Lint server wiring: createEngine builds the Netty engine (plain or TLS), configure installs
 * JWT authentication, content negotiation, status pages and lifecycle logging, and defineRoutes
 * declares the probe, API-docs and lint routes.
 */

private val probePaths = setOf("/health", "/readiness", "/status")
/**
 * Used only by routeOf to label log entries: a path in this set is logged as itself, and any other
 * path is logged as "unmatched", so arbitrary request paths never reach log fields.
 */
private val openPaths = probePaths + setOf(
    "/skeptic/lint/reports",
    "/api-docs",
    "/api-docs/openapi.yaml",
)

/**
 * Returns the engine without starting it; its environment holds exactly one connector on the given
 * port, TLS when key material is supplied, plus the supplied module.
 */
internal fun createEngine(
    port: Int,
    tls: TlsKeyMaterial?,
    module: (Application) -> Unit,
): NettyApplicationEngine = embeddedServer(Netty, applicationEngineEnvironment { addConnector(tls, module, port, this) })

/**
 * Runs as the application module; installAuthentication runs before routing so that defineRoutes
 * can nest the lint route under authenticateRoutes, and the plugins are installed before any route
 * is declared.
 */
internal fun Application.configure(
    port: Int,
    scheme: String = "http",
    refresher: RepoConfigRefresher,
    settings: JwtStartupSettings? = null,
    jwkProviders: Map<String, JwkProvider> = emptyMap(),
    specUris: List<URI> = emptyList(),
    specNames: List<String> = emptyList(),
    license: LicenseV3,
    insights: InsightsPublisher,
    server: ServerInstance = ServerInstance(),
    stopTimeout: Duration = Duration.ofSeconds(30),
    lintService: LintBatchService = LintBatchService(),
    clock: Clock = Clock.systemUTC(),
) {
    // With null settings installAuthentication is skipped, and orEmpty turns the null result into
    // an empty route list.
    val authRoutes = settings?.let { installAuthentication(it, jwkProviders) }.orEmpty()

    // The logged scheme is the parameter value, not something read from the connector.
    environment.monitor.subscribe(ApplicationStarted) { logStarted(port, scheme, it) }
    install(ContentNegotiation) { configureContentNegotiation(this) }
    install(StatusPages) { configureStatusPages(this) }
    // ApplicationStopping fires before ApplicationStopped, so the ServerInstance is marked as
    // shutting down, and the probes see it, before the insights publisher is shut down.
    environment.monitor.subscribe(ApplicationStopped) { logStopped(insights, stopTimeout, port, it) }
    environment.monitor.subscribe(ApplicationStopping) { logStopping(port, server, it) }

    routing {
        defineRoutes(
            settings = settings,
            refresher = refresher,
            specUris = specUris,
            specNames = specNames,
            license = license,
            lintService = lintService,
            insights = insights,
            server = server,
            clock = clock,
            authRoutes = authRoutes,
            routing = this,
        )
    }
}

/**
 * Returns null when the call may proceed, either because no JWT settings are configured or because
 * the principal passes hasClaims against settings.claimMatches. Otherwise the result is 502
 * AUTHENTICATION_UNAVAILABLE for a JWKS_UNAVAILABLE error, 401 AUTHENTICATION_REQUIRED for a
 * missing or blank Authorization header, 401 INVALID_TOKEN for any other missing principal, or 403
 * ACCESS_DENIED for a valid token whose claims do not match.
 */
fun ApplicationCall.authorize(settings: JwtStartupSettings?): CallerAuthorizationFailure? {
    settings ?: return null
    val principal: JWTPrincipal = authentication.principal() ?: run {
        // A failed key fetch is reported as 502 rather than as a bad token.
        val unavailable = authentication.allErrors.any { it.message == "JWKS_UNAVAILABLE" }
        val status = if (unavailable) HttpStatusCode.BadGateway else HttpStatusCode.Unauthorized
        // The JWKS check takes priority over the header checks, so a token whose key cannot be
        // fetched still gets 502, while an Authorization header holding only whitespace counts as
        // missing rather than invalid.
        val errorCode = if (unavailable) LintServerErrorCode.AUTHENTICATION_UNAVAILABLE else if (request.headers[HttpHeaders.Authorization].isNullOrBlank()) LintServerErrorCode.AUTHENTICATION_REQUIRED else LintServerErrorCode.INVALID_TOKEN
        val message = when (errorCode) {
            LintServerErrorCode.AUTHENTICATION_UNAVAILABLE -> "JWT verification key is temporarily unavailable."
            LintServerErrorCode.AUTHENTICATION_REQUIRED -> "A Bearer token is required."
            else -> "The Bearer token is invalid or expired."
        }
        return CallerAuthorizationFailure(status, errorCode, message)
    }
    if (!principal.hasClaims(settings.claimMatches)) {
        return CallerAuthorizationFailure(
            HttpStatusCode.Forbidden,
            LintServerErrorCode.ACCESS_DENIED,
            "JWT does not satisfy the configured claim values.",
        )
    }
    return null
}

/**
 * Reads the classpath resource on every call; if it is absent, !! throws NullPointerException,
 * which the Throwable status page turns into a 500 INTERNAL_ERROR.
 */
private fun loadSpec(): String {
    return LintServer::class.java.getResource("/lint-server.yaml")!!.readText()
}

/**
 * Headers are appended before the status and body are sent, because they cannot be added once
 * respond has written the response. Each failure logs request.failed at info, and when a cause is
 * given a second error entry tagged failure_diagnostic carries the throwable, while the client
 * body holds only the code name, the message and the request id.
 */
private suspend fun respondError(
    call: ApplicationCall,
    code: HttpStatusCode,
    errorCode: LintServerErrorCode,
    message: String,
    requestId: String,
    cause: Throwable? = null,
) {
    call.response.headers.append("X-Request-Id", requestId)
    call.response.headers.append("Cache-Control", "no-store")
    EventLog.logInfo("http", "request.failed", buildLogFields(call, requestId, code.value, errorCode.name, "failure"))
    cause?.let {
        EventLog.logError(
            "http",
            "request.stage_completed",
            buildLogFields(call, requestId, code.value, errorCode.name, "failure") + ("stage" to "failure_diagnostic"),
            it,
        )
    }
    call.response.status(code)
    call.respond(ApiErrorResponse(errorCode.name, message, requestId))
}

/**
 * Called when the client's X-Request-Id is unusable; a fresh random UUID gives the 400 response
 * and its log entry an id to correlate.
 */
private suspend fun rejectInvalidRequestId(call: ApplicationCall) {
    val requestId = UUID.randomUUID().toString()
    respondJson(
        call,
        HttpStatusCode.BadRequest,
        ApiErrorResponse(
            code = "INVALID_REQUEST",
            message = "X-Request-Id must be a valid UUID.",
            requestId = requestId,
            details = listOf(ApiErrorDetail("X-Request-Id", "Supply a UUID or omit the header.")),
        ),
        requestId,
    )
}

/**
 * Only probe paths are logged here, matched after the query string is dropped, so /health?x=1
 * counts as /health. An ApiErrorResponse body logs request.failed at info with its code, a 503
 * with a normal body logs probe.completed at debug as not_ready, and anything else logs success at
 * debug.
 */
private suspend fun respondJson(call: ApplicationCall, code: HttpStatusCode, body: Any, requestId: String) {
    addSecurityHeaders(call, requestId)
    val path = call.request.uri.substringBefore('?')
    if (path in probePaths) {
        // For example, /readiness answering 503 with a not-ready report gives not_ready, while the
        // invalid-id 400 on /health gives failure because its body is an ApiErrorResponse.
        val probeOutcome = if (body is ApiErrorResponse) "failure" else if (code == HttpStatusCode.ServiceUnavailable) "not_ready" else "success"
        val probeFields = mapOf(
            "requestId" to requestId,
            "method" to call.request.httpMethod.value,
            "route" to path,
            "status" to code.value,
            "outcome" to probeOutcome,
        )
        if (body is ApiErrorResponse) EventLog.logInfo("http", "request.failed", probeFields + ("code" to body.code)) else EventLog.logDebug("http", "probe.completed", probeFields)
    }
    call.response.status(code)
    call.respond(body)
}

/**
 * Shared by respondJson and the OpenAPI route, so every response from them carries the same id and
 * is not cached.
 */
private fun addSecurityHeaders(call: ApplicationCall, requestId: String) {
    call.response.headers.append("X-Request-Id", requestId)
    call.response.headers.append("Cache-Control", "no-store")
}

/**
 * The route field comes from routeOf, so paths outside openPaths are logged as "unmatched".
 */
private fun buildLogFields(
    call: ApplicationCall,
    requestId: String,
    status: Int,
    code: String,
    outcome: String,
): Map<String, Any> = mapOf(
    "requestId" to requestId,
    "method" to call.request.httpMethod.value,
    "route" to routeOf(call),
    "status" to status,
    "code" to code,
    "outcome" to outcome,
)

private fun routeOf(call: ApplicationCall): String {
    val path = call.request.uri.substringBefore('?')
    return if (path in openPaths) path else "unmatched"
}

/**
 * Builds a new CharArray on each call; the SSL connector receives these as lambdas, so the
 * conversion happens only when the connector asks for the password.
 */
private fun keyStorePassword(tls: TlsKeyMaterial): CharArray = tls.keyStorePassword.toCharArray()

private fun keyPassword(tls: TlsKeyMaterial): CharArray = tls.keyPassword.toCharArray()

/**
 * Both branches bind the same port, and tls alone decides between a plain connector and an SSL one
 * that uses the given key alias.
 */
private fun ApplicationEngineEnvironmentBuilder.addConnector(
    tls: TlsKeyMaterial?,
    module: Application.() -> Unit,
    port: Int,
    builder: ApplicationEngineEnvironmentBuilder,
) {
    val connector = if (tls == null) {
        EngineConnectorBuilder().apply { this.port = port }
    } else {
        EngineSSLConnectorBuilder(
            keyStore = tls.keyStore,
            keyAlias = tls.alias,
            keyStorePassword = { keyStorePassword(tls) },
            privateKeyPassword = { keyPassword(tls) },
        ).apply { this.port = port }
    }
    builder.connectors.add(connector)
    builder.module(module)
}

private fun logStarted(port: Int, scheme: String, application: Application) {
    EventLog.logInfo("server", "server.started", mapOf("port" to port, "scheme" to scheme))
}

/**
 * Runs on ApplicationStopped; the publisher is shut down with the configured timeout, 30 seconds
 * by default, before server.stopped is logged.
 */
private fun logStopped(insights: InsightsPublisher, timeout: Duration, port: Int, application: Application) {
    insights.shutdown(timeout)
    EventLog.logInfo("server", "server.stopped", mapOf("port" to port))
}

/**
 * Logs first and then flags the ServerInstance, which /readiness and /status pass to
 * StatusReports.
 */
private fun logStopping(port: Int, server: ServerInstance, application: Application) {
    EventLog.logInfo("server", "server.stopping", mapOf("port" to port))
    server.markShuttingDown()
}

/**
 * Makes request parsing strict: unknown JSON properties fail, and a boolean, integer or float is
 * never coerced into a String field, so {"name": 5} is rejected rather than read as "5". Ktor's
 * receive reports such failures as BadRequestException, which the 400 status page below handles.
 */
private fun configureJson(mapper: ObjectMapper) {
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
    val coercions = mapper.coercionConfigFor(LogicalType.Textual)
    coercions.setCoercion(CoercionInputShape.Boolean, CoercionAction.Fail)
    coercions.setCoercion(CoercionInputShape.Integer, CoercionAction.Fail)
    coercions.setCoercion(CoercionInputShape.Float, CoercionAction.Fail)
}

private fun configureContentNegotiation(config: ContentNegotiationConfig) {
    config.jackson {
        configureJson(this)
    }
}

/**
 * Ktor picks the most specific registered exception type, so BadRequestException goes to the first
 * handler and every other exception to the Throwable one. Both handlers resolve the request id
 * first and fall back to the invalid-id 400 when it is unusable.
 */
private fun configureStatusPages(config: StatusPagesConfig) {
    config.exception<BadRequestException> { call, cause ->
        val requestId = call.resolveRequestId()
        if (requestId == null) rejectInvalidRequestId(call) else respondError(call, HttpStatusCode.BadRequest, LintServerErrorCode.INVALID_REQUEST, "Request is invalid.", requestId, cause)
    }
    config.exception<Throwable> { call, cause ->
        if (cause is CancellationException || cause !is Exception) throw cause
        val requestId = call.resolveRequestId()
        if (requestId == null) {
            rejectInvalidRequestId(call)
        } else {
            respondError(
                call,
                HttpStatusCode.InternalServerError,
                LintServerErrorCode.INTERNAL_ERROR,
                "Linting failed.",
                requestId,
                cause,
            )
        }
    }
}

private fun defineRoutes(
    settings: JwtStartupSettings?,
    refresher: RepoConfigRefresher,
    specUris: List<URI>,
    specNames: List<String>,
    license: LicenseV3,
    lintService: LintBatchService,
    insights: InsightsPublisher,
    server: ServerInstance,
    clock: Clock,
    authRoutes: List<String>,
    routing: Routing,
) {
    routing.get("/health") {
        val requestId = call.resolveRequestId()
        if (requestId == null) {
            rejectInvalidRequestId(call)
            return@get
        }
        // Health reflects only the license: any state other than EXPIRED is up, and an expired
        // license yields 503 with the reason LICENSE_EXPIRED.
        val up = StatusReports.licenseStateOf(license, clock) != ExpiryStatus.EXPIRED
        val code = if (up) HttpStatusCode.OK else HttpStatusCode.ServiceUnavailable
        val body = if (up) HealthStatusResponse("up") else HealthStatusResponse("down", "LICENSE_EXPIRED")
        respondJson(call, code, body, requestId)
    }
    routing.get("/readiness") {
        val requestId = call.resolveRequestId()
        if (requestId == null) {
            rejectInvalidRequestId(call)
            return@get
        }
        val snapshot = insights.snapshot()
        val body = StatusReports.readinessStatus(server, snapshot, license, clock)
        // Only the exact status "ready" gives 200; any other status string gives 503, which
        // respondJson logs as not_ready.
        val code = if (body.status == "ready") HttpStatusCode.OK else HttpStatusCode.ServiceUnavailable
        respondJson(call, code, body, requestId)
    }
    routing.get("/status") {
        val requestId = call.resolveRequestId()
        if (requestId == null) {
            rejectInvalidRequestId(call)
            return@get
        }
        val snapshot = insights.snapshot()
        val body = StatusReports.operationalStatus(server, snapshot, refresher.getConfigs(), license, clock)
        // Always answers 200 whatever the reported state, so monitoring has to read the body.
        respondJson(call, HttpStatusCode.OK, body, requestId)
    }
    routing.get("/api-docs") {
        // Redirects temporarily to the trailing-slash path, which staticResources serves from the
        // swagger-ui classpath folder; this route does no request id check.
        call.respondRedirect("/api-docs/", permanent = false)
    }
    routing.get("/api-docs/openapi.yaml") {
        val requestId = call.resolveRequestId()
        if (requestId == null) {
            rejectInvalidRequestId(call)
            return@get
        }
        // Headers are set before respondText, because the body write commits the response.
        addSecurityHeaders(call, requestId)
        call.respondText(loadSpec(), ContentType.parse("application/yaml"))
    }
    routing.staticResources("/api-docs", "swagger-ui")
    // Without JWT settings the lint route is registered unauthenticated with null settings;
    // otherwise it is nested under authenticateRoutes using the route names returned by
    // installAuthentication.
    if (settings == null) {
        routing.registerLintReportRoute(null, refresher, specUris, specNames, license, lintService, insights, server, clock)
    } else {
        routing.authenticateRoutes(authRoutes) {
            installSecuredRoutes(settings, refresher, specUris, specNames, license, lintService, insights, server, clock, this)
        }
    }
}

/**
 * Registers the lint route inside the authenticated scope passed as route and forwards the JWT
 * settings to it, while the unauthenticated branch passes null.
 */
private fun installSecuredRoutes(
    settings: JwtStartupSettings?,
    refresher: RepoConfigRefresher,
    specUris: List<URI>,
    specNames: List<String>,
    license: LicenseV3,
    lintService: LintBatchService,
    insights: InsightsPublisher,
    server: ServerInstance,
    clock: Clock,
    route: Route,
) {
    route.registerLintReportRoute(settings, refresher, specUris, specNames, license, lintService, insights, server, clock)
}
