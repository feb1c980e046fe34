/*
 * Identifies one server run by a random UUID and its start time, and holds a shutdown flag that
 * this class never clears once set.
 */
package io.ralraro.enterprise.exec.internal.insights

import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class ServerInstance(
    val instanceId: String = UUID.randomUUID().toString(),
    val startedAt: Instant = Instant.now(),
) {
    private val shuttingDown = AtomicBoolean(false)

    fun markShuttingDown() {
        shuttingDown.set(true)
    }

    fun isShuttingDown(): Boolean = shuttingDown.get()
}
