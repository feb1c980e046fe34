package io.ralraro.studio.internal.core.studio.mockserver

/**
 * Because it is sealed, implementations must sit in this package and module.
 */
sealed interface MockHandle {
    val baseUrl: String
    fun start()
    fun stop()
    fun awaitStop(timeoutMs: Long): Boolean
    val isRunning: Boolean
    val failure: Throwable?
    /** When the mock last served a request, in epoch milliseconds; its start time before that. */
    val lastActivityAt: Long
}
