/*
 * Contract for a per-session channel that sends studio events and closes.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.events.StudioEvent

interface SseService {
    fun send(event: StudioEvent)

    fun close()

    fun getSessionId(): String
}
