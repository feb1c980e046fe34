package io.ralraro.studio.internal.core.studio.services

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.studio.internal.core.studio.SessionSpecific
import io.ralraro.studio.internal.core.studio.sessionId
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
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
    private val sessionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val sessions = ConcurrentHashMap<String, SessionServices>()
    @Volatile private var workspace: File = File(".").canonicalFile

    /** Sets the workspace directory that the sessions work on; its ralraro.yaml is their config. */
    fun configure(studioDir: File) {
        workspace = studioDir.canonicalFile
    }

    class ChangeTracker {
        // Like the session publishers, no replay and a large buffer so emitters are not held up.
        private val flow = MutableSharedFlow<SessionSpecific<StudioEvent>>(extraBufferCapacity = 1000)

        fun changes(): Flow<SessionSpecific<StudioEvent>> = flow.asSharedFlow()

        suspend fun emit(event: SessionSpecific<StudioEvent>) = flow.emit(event)
    }

    fun changeTracker(): ChangeTracker = tracker

    /** Sends [event] to every session that has connected. */
    suspend fun publish(event: StudioEvent) {
        sessionIds.forEach { tracker.emit(SessionSpecific(it, event)) }
    }

    internal fun sessionSeen(sessionId: String) {
        sessionIds.add(sessionId)
    }

    /** The services of the session of the current request, made on its first use. */
    fun from(context: PipelineContext<Unit, ApplicationCall>): SessionServices = forSession(context.call.sessionId)

    fun forSession(sessionId: String): SessionServices = sessions.computeIfAbsent(sessionId) { id ->
        SessionServices(id, workspace.path, File(workspace, "ralraro.yaml").path).also { session ->
            // The session's events go to the stream the SSE route reads.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { session.events().events.collect { tracker.emit(it) } }
        }
    }

    fun shutdown() {
        sessions.values.forEach { it.close() }
        sessions.clear()
        sessionIds.clear()
        // Only the running work stops, so a later server in the same JVM can use the scope again.
        scope.coroutineContext.cancelChildren()
    }
}

fun studioServices(): StudioServices = StudioServices

fun getStudioServices(): StudioServices = StudioServices
