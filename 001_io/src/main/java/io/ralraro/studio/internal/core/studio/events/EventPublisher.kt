/*
 * Broadcasts studio events to every collector of events, each wrapped in SessionSpecific with the
 * given id. When an END event is published, a matching entry is also removed from the ProcEventLog
 * sink.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.studio.internal.core.studio.SessionSpecific
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.util.ProcEventLog
import io.ralraro.studio.internal.core.studio.util.RunMode
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class EventPublisher(private val sink: ProcEventLog) {
    /**
     * With no replay, an emit made while nothing is collecting is dropped; with collectors, emit
     * suspends once 1000 buffered events are waiting.
     */
    private val mutableFlow: MutableSharedFlow<SessionSpecific<StudioEvent>> = MutableSharedFlow(extraBufferCapacity = 1000)
    private val sharedFlow: SharedFlow<SessionSpecific<StudioEvent>> = mutableFlow.asSharedFlow()

    val events: SharedFlow<SessionSpecific<StudioEvent>> get() = sharedFlow

    suspend fun publish(id: String, event: StudioEvent, runId: String? = null, notifyLog: Boolean = false) {
        mutableFlow.emit(SessionSpecific(id, event))

        if (event.type == StreamEventType.END) {
            // The removal key uses the event's own id rather than the session id, and runId is
            // null unless the caller passes it.
            sink.remove(ProcEvent(RunMode.TEST, runId, event.id, true))
        }
    }
}
