package io.ralraro.studio.internal.core.studio.services

import io.ralraro.studio.internal.core.studio.SessionSpecific
import io.ralraro.studio.internal.core.studio.events.StudioEvent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The services Studio shares between requests: the stream of change events that the SSE route
 * sends to each browser session.
 */
object StudioServices {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val tracker = ChangeTracker()
    private val sessionIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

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

    fun shutdown() {
        sessionIds.clear()
        scope.cancel()
    }
}

fun studioServices(): StudioServices = StudioServices

fun getStudioServices(): StudioServices = StudioServices
