package io.ralraro.studio.internal.core.studio

import io.ktor.http.HttpStatusCode
import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.http.content.staticResources
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.sessions.Sessions
import io.ktor.server.sessions.cookie
import io.ktor.server.sessions.set
import io.ktor.util.AttributeKey
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.dto.Error
import io.ralraro.studio.internal.core.studio.dto.RalraroSession
import io.ralraro.studio.internal.core.studio.events.StreamEventType
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.routes.addSseRoute
import io.ralraro.studio.internal.core.studio.routes.addStatusRoute
import io.ralraro.studio.internal.core.studio.routes.registerValidationRoutes
import io.ralraro.studio.internal.core.studio.routes.taskRoutes
import io.ralraro.studio.internal.core.studio.routes.registerRoutes
import io.ralraro.studio.internal.core.studio.routes.openApiExamplesRoutes
import io.ralraro.studio.internal.core.studio.routes.testRoutes
import io.ralraro.studio.internal.core.studio.routes.registerMockServerRoutes
import io.ralraro.studio.internal.core.studio.routes.installWorkflowRoutes
import io.ralraro.studio.internal.core.studio.routes.registerProxyRoutes
import io.ralraro.studio.internal.core.studio.routes.registerRenameRoute
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.settings.StudioSettings
import java.io.File
import kotlinx.serialization.json.Json

private const val SESSION_COOKIE = "RALRARO_STUDIO_SESSION"
private const val STUDIO_PATH = "/_ralraro/studio"

private val initialLoadErrorKey = AttributeKey<StudioEvent>("studio.initialLoadError")

/** The error of the initial contract load, replayed to each new SSE subscriber. */
fun getInitialLoadErrorKey(): AttributeKey<StudioEvent> = initialLoadErrorKey

/** Paths whose responses stream; an expired session gets a 401 there instead of a redirect. */
fun getStreamingPaths(): List<String> = listOf("/sse")

/**
 * Installs Studio on [this] application: JSON bodies, the session cookie, errors as JSON, the UI
 * under /_ralraro/studio, and the routes. [initialLoadError] is the message of a failed preload of
 * the contracts; it is kept and sent to each browser that subscribes to /sse.
 */
fun Application.setupStudio(studioDir: File, settings: StudioSettings, initialLoadError: String?) {
    if (initialLoadError != null) {
        attributes.put(
            initialLoadErrorKey,
            StudioEvent("INITIAL_LOAD_ERROR", StreamEventType.ERROR, Json.encodeToString(Error.serializer(), Error(initialLoadError)))
        )
    }

    StudioServices.configure(studioDir)
    install(ContentNegotiation) { register(ContentType.Application.Json, StudioJsonConverter()) }
    install(Sessions) {
        cookie<RalraroSession>(SESSION_COOKIE) { cookie.path = "/" }
    }
    install(StatusPages) {
        exception<Throwable> { call, cause ->
            logger.log(cause)
            call.respond(HttpStatusCode.InternalServerError, Error(cause))
        }
    }

    intercept(io.ktor.server.application.ApplicationCallPipeline.Plugins) {
        // In local mode every request shares one fixed session; in hosted mode a request without a
        // live session is refused (or sent to the login page) here.
        authenticate(studioDir, settings)
        if (call.response.isCommitted) finish()
    }

    routing {
        get("/") { call.respondRedirect(STUDIO_PATH) }
        staticResources(STUDIO_PATH, "studio", index = "index.html")
        route("/auth") { authRoutes(studioDir, settings) }
        addStatusRoute()
        addSseRoute()
        taskRoutes()
        registerValidationRoutes()
        registerRoutes(studioDir, settings.cacheLocation(), null, settings)
        openApiExamplesRoutes()
        testRoutes()
        route("/mock") { registerMockServerRoutes(settings.executionSettings()) }
        route("/proxy") { registerProxyRoutes(studioDir, settings.proxySettings(), settings.cacheLocation()) }
        installWorkflowRoutes(studioDir)
        registerRenameRoute(studioDir, settings.cacheLocation())
    }
    logger.debug("Studio serves the workspace ${studioDir.canonicalPath}")
}
