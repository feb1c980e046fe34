/*
 * Ktor authentication for the studio: `authenticate` runs on each request. In local cache mode it
 * pins every caller to one fixed session and builds that store once. Otherwise it lets public
 * paths through and sends callers without a live session store either a 401 text or a redirect to
 * the login page. The routes run a Google OAuth flow: `/google` stores a random state cookie and
 * redirects to Google. The callback checks that state, exchanges the code, prepares the user's
 * working directory and starts a session registered with `StudioServices`. Logout deletes the
 * session's store.
 */
package io.ralraro.studio.internal.core.studio

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.http.content.resolveResource
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.sessions.clear
import io.ktor.server.sessions.sessions
import io.ktor.server.sessions.set
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.settings.StudioSettings
import io.ralraro.studio.internal.core.studio.GoogleOAuthClient
import io.ralraro.studio.internal.core.studio.getRalraroSession
import io.ralraro.studio.internal.core.studio.getStreamingPaths
import io.ralraro.studio.internal.core.studio.sessionIdOrNull
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.dto.RalraroSession
import io.ralraro.studio.internal.core.studio.services.StudioServices
import io.ralraro.studio.internal.core.studio.services.getStudioServices
import java.io.File
import java.util.UUID

private const val GOOGLE_CALLBACK_PATH = "/auth/google/callback"
/**
 * Id shared by all requests in local mode; its store is registered with an empty name and email.
 */
private const val LOCAL_SESSION_ID = "__LOCAL__"
/**
 * The cookie is scoped to the callback path, so the browser sends it back only to the callback.
 */
private const val OAUTH_STATE_COOKIE = "RALRARO_OAUTH_STATE"

/**
 * The session is read before any branch, so a null here means the request carried no studio
 * session cookie.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.authenticate(workingDirectory: File, settings: StudioSettings) {
    val call: ApplicationCall = context
    val ralraroSession = call.getRalraroSession()
    // In local mode every request shares one fixed session
    if (settings.cacheLocation() == CacheLocation.local) {
        call.sessions.set(RalraroSession(LOCAL_SESSION_ID))
        // The store is created only when missing: the first local request registers and
        // initializes it, and later requests reuse it.
        if (StudioServices.isSessionStoreMissing(LOCAL_SESSION_ID)) {
            StudioServices.registerSession(settings.cacheLocation(), LOCAL_SESSION_ID, "", "", workingDirectory.canonicalPath, settings)
            StudioServices.initializeStore(LOCAL_SESSION_ID, workingDirectory, settings)
        }
        return
    }

    val path = call.request.path()
    logger.debug("auth: Intercepting request to path: $path")
    // Login and OAuth pages, health checks, static assets and the favicon must be reachable
    // without a session, or the login page itself could not load.
    if (path.startsWith("/auth") || path == "/health" || path.contains("/static/") || path.endsWith("/favicon.ico")) {
        logger.debug("auth: No authentication required for path: $path")
        return
    }

    // A session whose store no longer exists, for example after logout deleted it, counts the same
    // as having no session.
    if (ralraroSession == null || StudioServices.isSessionStoreMissing(ralraroSession.id)) {
        if (ralraroSession == null) {
            logger.debug("auth: Ralraro session is null")
        } else {
            logger.debug("auth: Ralraro session store ${if (StudioServices.isSessionStoreMissing(ralraroSession.id)) "does not exist" else "exists"}")
        }
        val streamingPaths = getStreamingPaths()
        // Only the studio entry pages (`/_ralraro/studio`, `/` and the empty path) are redirected
        // to login, unless they end with a streaming path. Any other path, such as `/api/x`, gets
        // a 401 with a message asking the user to refresh.
        if (streamingPaths.any { path.endsWith(it) } || path !in setOf("/_ralraro/studio", "/", "")) {
            val status = HttpStatusCode.Unauthorized
            call.response.status(status)
            call.respond("The session has expired. Please refresh this page to login again.")
        } else {
            logger.debug("auth: Unauthorized access to path: $path, redirecting to login")
            call.respondRedirect("/auth/login")
        }
    }
    logger.debug("auth: Ralraro session ID: ${ralraroSession?.id}, path: $path, access is authenticated and authorized")
    // Reached by requests that passed the checks above, which refresh the current session.
    getStudioServices().refreshSession()
}

/**
 * The callback URI is built from `GOOGLE_CALLBACK_PATH`, so that constant must equal the full path
 * at which `/google/callback` ends up mounted.
 */
fun Route.authRoutes(workingDir: File, settings: StudioSettings) {
    route("/google") {
        googleRoute(settings, this)
    }

    route("/google/callback") {
        callbackRoute(settings, workingDir, this)
    }

    route("/login") {
        loginRoute(settings, this)
    }

    route("/logout") {
        logoutRoute(settings, this)
    }
}

private fun googleRoute(settings: StudioSettings, route: Route) {
    route.get {
        // The same `callbackUri` is used in the callback's token exchange, since the redirect URI
        // must be identical in both steps.
        val redirectUri = callbackUri(this@get, settings)
        val oauthClient = GoogleOAuthClient(StudioSettings.clientId(), StudioSettings.clientSecret(), redirectUri)
        // The state is kept in a cookie for the callback, which accepts only a code issued for this browser's login.
        val state = UUID.randomUUID().toString()
        this@get.call.response.cookies.append(OAUTH_STATE_COOKIE, state, path = GOOGLE_CALLBACK_PATH, httpOnly = true)
        this@get.call.respondRedirect(oauthClient.buildAuthorizationUrl(state))
    }
}

private fun callbackRoute(settings: StudioSettings, workingDirectory: File, route: Route) {
    route.get {
        val redirectUri = callbackUri(this@get, settings)
        val oauthClient = GoogleOAuthClient(StudioSettings.clientId(), StudioSettings.clientSecret(), redirectUri)
        // A missing code is rejected with 400 before the state is checked.
        val code = this@get.call.request.queryParameters["code"] ?: throw BadRequestException("Missing authorization code")
        val state = this@get.call.request.queryParameters["state"]
        val expectedState = this@get.call.request.cookies[OAUTH_STATE_COOKIE]
        // The state cookie is expired before validation, so each state value is usable for only
        // one callback, whether it succeeds or fails.
        this@get.call.response.cookies.appendExpired(OAUTH_STATE_COOKIE, path = GOOGLE_CALLBACK_PATH)
        // A missing state is rejected. A missing cookie makes `expectedState` null, which never
        // equals a non-null state, so that case is rejected too.
        if (state == null || state != expectedState) throw BadRequestException("Invalid OAuth state")
        val tokenResponse = oauthClient.exchangeCode(code)
        val idToken = tokenResponse.parseIdToken()
        val payload = idToken.payload
        val username = payload.email
        // The directory is prepared before the session is started, so in hosted mode with a
        // template the path resolved for the session already holds the template files.
        createWorkingDirectory(settings, workingDirectory, username)
        processGooglePayload(this@get.call, payload, workingDirectory, settings.cacheLocation(), settings)
        this@get.call.respondRedirect("/_ralraro/studio")
    }
}

private fun loginRoute(settings: StudioSettings, route: Route) {
    route.get {
        // Local mode has no login; its single session is set up by `authenticate` instead.
        if (settings.cacheLocation() == CacheLocation.local) {
            this@get.call.respondRedirect("/_ralraro/studio")
            return@get
        }
        val loginContent = this@get.call.resolveResource("studio/login.html")
        if (loginContent != null) {
            this@get.call.respond(loginContent)
        } else {
            this@get.call.respondText("Not found", status = HttpStatusCode.NotFound)
        }
    }
}

private fun logoutRoute(settings: StudioSettings, route: Route) {
    route.get {
        if (settings.cacheLocation() == CacheLocation.local) {
            this@get.call.respondRedirect("/_ralraro/studio")
            return@get
        }
        // The store is deleted before the cookie session is cleared, while the id can still be
        // read.
        val sessionId = this@get.call.sessionIdOrNull()
        if (sessionId != null) {
            StudioServices.deleteSessionStore(sessionId)
        }
        this@get.call.sessions.clear<RalraroSession>()
        this@get.call.respondRedirect("/_ralraro/studio")
    }
}

private fun callbackUri(pipe: PipelineContext<Unit, ApplicationCall>, settings: StudioSettings): String {
    // When `publicUrl` is set, it overrides the address the request arrived on.
    val base = settings.publicUrl() ?: requestBaseUrl(pipe)
    return "$base$GOOGLE_CALLBACK_PATH"
}

private fun requestBaseUrl(pipe: PipelineContext<Unit, ApplicationCall>): String {
    val request = pipe.call.request
    val scheme = request.local.scheme
    val host = request.local.serverHost
    val port = request.local.serverPort
    val portSegment = when (port) {
        80, 443 -> ""
        else -> ":$port"
    }
    return "$scheme://$host$portSegment"
}

private fun processGooglePayload(call: ApplicationCall, payload: GoogleIdToken.Payload, workingDir: File, cacheLocation: CacheLocation, settings: StudioSettings) {
    val name = payload["name"]?.toString() ?: "Unknown user"
    // A token without an email throws a `NullPointerException` here, after the working directory
    // step has already run.
    val email = payload.email!!
    // `resolve` maps the base directory and email to the user's directory. Its canonical path is
    // what the session store is registered with.
    val canonicalPath = cacheLocation.resolve(workingDir, email).canonicalPath
    startSession(call, cacheLocation, name, email,canonicalPath, settings)
}

fun startSession(
    call: ApplicationCall,
    cacheLocation: CacheLocation,
    name: String,
    email: String,
    canonicalPath: String,
    settings: StudioSettings
) {
    // The new session's id becomes the key under which `StudioServices` keeps this user's store,
    // which `authenticate` checks later.
    val session = RalraroSession()
    call.sessions.set(session)
    StudioServices.registerSession(cacheLocation, session.id, name, email, canonicalPath, settings)
}

fun createWorkingDirectory(settings: StudioSettings, workingDir: File, username: String) {
    val templateDir = settings.templateDir()
    // A template is only copied in hosted mode with a template directory configured; otherwise
    // nothing is created here.
    if (settings.cacheLocation() != CacheLocation.hosted || templateDir == null) return
    val userWorkingDir = settings.cacheLocation().resolve(workingDir, username)
    if (userWorkingDir.exists()) {
        logger.debug("Working directory already exists for user $username at ${userWorkingDir.absolutePath}")
    } else {
        userWorkingDir.mkdirs()
        val templateDirFile = File(templateDir)
        // The directory was just created by `mkdirs`, so it is normally empty. The copy then
        // happens only when the template path is an existing directory.
        if (userWorkingDir.listFiles().orEmpty().isEmpty() && templateDirFile.exists() && templateDirFile.isDirectory) {
            templateDirFile.copyRecursively(userWorkingDir)
            logger.debug("Copied template directory from $templateDir to ${userWorkingDir.absolutePath}")
        } else {
            logger.debug("Template directory $templateDir does not exist or is not a directory")
        }
        logger.debug("Created working directory for user $username at ${userWorkingDir.absolutePath}")
    }
}

fun clearWorkingDirectory(settings: StudioSettings, workingDir: File, username: String) {
    val userWorkingDir = settings.cacheLocation().resolve(workingDir, username)
    if (!userWorkingDir.exists() || !userWorkingDir.isDirectory) {
        logger.debug("Working directory does not exist at ${userWorkingDir.absolutePath}")
        return
    }
    // `deleteRecursively` removes the user directory itself along with everything in it.
    userWorkingDir.deleteRecursively()
    logger.debug("Cleared contents of working directory for user $username at ${userWorkingDir.absolutePath}")
}
