package io.ralraro.studio.internal.core.studio.services

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.studio.internal.core.studio.SessionSpecific
import io.ralraro.studio.internal.core.studio.sessionId
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.settings.StudioSettings
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * The services Studio shares between requests: the stream of change events that the SSE route
 * sends to each browser session.
 */
object StudioServices {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val tracker = ChangeTracker()
    private val sessions = ConcurrentHashMap<String, SessionServices>()
    private val collectors = ConcurrentHashMap<String, Job>()
    @Volatile private var workspace: File = File(".").canonicalFile
    private val registrations = ConcurrentHashMap<String, Registration>()

    /** Who a session belongs to and the directory it works in (its ralraro.yaml is its config). */
    class Registration(
        val cacheLocation: CacheLocation,
        val name: String,
        val email: String,
        val projectDirectory: String,
        val settings: StudioSettings,
    ) {
        fun userName(): String = name

        /** The name of the session's folder under the Studio directory (see [CacheLocation.resolve]). */
        fun cacheDirName(): String = email
    }

    /** Sets the workspace directory that the sessions work on; its ralraro.yaml is their config. */
    fun configure(studioDir: File) {
        workspace = studioDir.canonicalFile
    }

    /** Records the user of session [sessionId] and the directory [canonicalPath] it works in. */
    fun registerSession(
        cacheLocation: CacheLocation, sessionId: String, name: String, email: String,
        canonicalPath: String, settings: StudioSettings,
    ) {
        registrations[sessionId] = Registration(cacheLocation, name, email, canonicalPath, settings)
        ProjectSessions.registerSession(sessionId)
    }

    /** True when [sessionId] was never registered or its store was deleted (e.g. after logout). */
    fun isSessionStoreMissing(sessionId: String): Boolean = !registrations.containsKey(sessionId)

    /** Makes the services of a registered session, so its watchers run before its first request. */
    fun initializeStore(sessionId: String, workingDirectory: File, settings: StudioSettings) {
        if (!registrations.containsKey(sessionId)) {
            registerSession(settings.cacheLocation(), sessionId, "", "", workingDirectory.canonicalPath, settings)
        }
        forSession(sessionId)
    }

    /** Closes the services of [sessionId] and forgets it. */
    fun deleteSessionStore(sessionId: String) {
        sessions.remove(sessionId)?.close()
        collectors.remove(sessionId)?.cancel()
        ProjectSessions.unregisterSession(sessionId)
        registrations.remove(sessionId)
    }

    /** Called on each authenticated request; the sessions keep no activity time, so there is nothing to note. */
    fun refreshSession() {}

    fun registrationOf(sessionId: String): Registration? = registrations[sessionId]

    /** The registration of the session of the current request (in local mode: the Studio directory, no user). */
    fun settingsOf(context: PipelineContext<Unit, ApplicationCall>): Registration =
        registrations[context.call.sessionId]
            ?: Registration(StudioSettings.cacheLocation(), "", "", workspace.path, StudioSettings)

    class ChangeTracker {
        // Like the session publishers, no replay and a large buffer so emitters are not held up.
        private val flow = MutableSharedFlow<SessionSpecific<StudioEvent>>(extraBufferCapacity = 1000)

        fun changes(): Flow<SessionSpecific<StudioEvent>> = flow.asSharedFlow()

        suspend fun emit(event: SessionSpecific<StudioEvent>) = flow.emit(event)
    }

    fun changeTracker(): ChangeTracker = tracker

    /** Sends [event] to every session that has connected. */
    suspend fun publish(event: StudioEvent) {
        registrations.keys.forEach { tracker.emit(SessionSpecific(it, event)) }
    }

    /** The services of the session of the current request, made on its first use. */
    fun from(context: PipelineContext<Unit, ApplicationCall>): SessionServices = forSession(context.call.sessionId)

    fun forSession(sessionId: String): SessionServices = sessions.computeIfAbsent(sessionId) { id ->
        val directory = registrations[id]?.projectDirectory?.let(::File) ?: workspace
        SessionServices(id, directory.path, File(directory, "ralraro.yaml").path).also { session ->
            // The session's events go to the stream the SSE route reads.
            collectors[id] = scope.launch(start = CoroutineStart.UNDISPATCHED) { session.events().events.collect { tracker.emit(it) } }
        }
    }

    fun shutdown() {
        sessions.values.forEach { it.close() }
        sessions.clear()
        collectors.clear()
        registrations.clear()
        // Only the running work stops, so a later server in the same JVM can use the scope again.
        scope.coroutineContext.cancelChildren()
    }
}

fun studioServices(): StudioServices = StudioServices

fun getStudioServices(): StudioServices = StudioServices
