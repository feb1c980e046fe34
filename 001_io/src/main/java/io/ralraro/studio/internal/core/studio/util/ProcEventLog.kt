package io.ralraro.studio.internal.core.studio.util

import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Thread-safe log of [ProcEvent]s with id-keyed replacement and removal markers.
 *
 * Rules:
 * - [add] with a non-null [ProcEvent.id] drops every prior event sharing that id before
 *   appending. With a null id the event is simply appended.
 * - [remove] marks the event as removed and then stores it the same way as [add].
 *
 * Every stored event is also passed to [listener], if one is set.
 */
class ProcEventLog {
    private val events = ConcurrentLinkedDeque<ProcEvent>()

    var listener: ((ProcEvent) -> Unit)? = null

    fun add(event: ProcEvent) {
        // With a non-null id, this keeps at most one stored event per id, and it is the newest.
        synchronized(events) {
            event.id?.let { id -> events.removeIf { it.id == id } }
            events.add(event)
        }
        listener?.invoke(event)
    }

    fun remove(event: ProcEvent) {
        // An event already marked removed is stored as is; otherwise a marked copy is stored,
        // leaving the caller's event untouched.
        val tombstone = if (event.remove) event else event.copy(remove = true)
        synchronized(events) {
            tombstone.id?.let { id -> events.removeIf { it.id == id } }
            events.add(tombstone)
        }
        listener?.invoke(tombstone)
    }

    fun snapshot(): List<ProcEvent> = events.toList()
}
