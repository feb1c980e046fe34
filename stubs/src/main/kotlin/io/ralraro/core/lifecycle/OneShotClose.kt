// Stand-in for the missing shared library: io.ralraro.core.lifecycle.OneShotClose (written from its callers).
package io.ralraro.core.lifecycle

/**
 * Runs [onClose] once, holding [lock], on the first [close]; later calls do nothing. [hasStarted]
 * tells, under the same lock, whether closing has begun (so a restart can be skipped).
 */
class OneShotClose(private val lock: Any, private val onClose: () -> Unit) : AutoCloseable {
    @Volatile
    var hasStarted: Boolean = false
        private set

    override fun close() {
        synchronized(lock) {
            if (hasStarted) return
            hasStarted = true
            onClose()
        }
    }
}
