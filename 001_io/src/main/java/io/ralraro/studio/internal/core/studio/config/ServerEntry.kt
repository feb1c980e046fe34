package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.mockserver.MockHandle
import io.ralraro.studio.internal.core.studio.util.RunMode
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

/**
 * One mock server started by a MockServerManager: its config, the stream it reports on, the
 * handle and start job (cleared by the stop that takes them) and the owner that started it.
 */
data class ServerEntry(
    val apiConfig: StudioApiConfig,
    val eventId: String,
    val sseService: SseService,
    val handleRef: AtomicReference<MockHandle?>,
    val jobRef: AtomicReference<Job?>,
    val ownerKey: String,
    val runMode: RunMode,
    val startedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Whether the server has served nothing for at least idleMs (counted from its start when it has
     * served nothing yet).
     */
    fun isIdleFor(idleMs: Long): Boolean {
        val lastActivity = handleRef.get()?.lastActivityAt ?: startedAt
        return System.currentTimeMillis() - lastActivity >= idleMs
    }
}
