package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.util.RunMode

/**
 * Starts and stops the studio's mock servers, each known by the event id its start returned.
 */
interface MockLifecycleManager {
    fun startServer(config: StudioApiConfig, runMode: RunMode, isWatching: Boolean): Result<MockStartResult>

    /** Waits until the mock is running; fails when it reports a failure or timeoutMs passes. */
    suspend fun awaitServerReady(eventId: String, timeoutMs: Long, pollMs: Long): Result<Unit>

    /** False when no running mock has this event id. */
    fun stopServer(eventId: String, isError: Boolean = false, shouldRestart: Boolean = false): Boolean
}
