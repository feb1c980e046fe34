/*
 * Runs a picocli MockCommand on its own daemon thread and tracks its lifecycle in a small state
 * machine guarded by one lock. start() launches the thread, then starts the stubs, and moves to
 * RUNNING only if the thread is still alive. Any failure during start triggers stop() and is
 * rethrown. stop() closes the command, waits for the thread, then cleans up, and returns failures
 * rather than throwing them. cleanup() can run from stop() or from the thread's finally block, and
 * the STOPPED check lets onStopped fire at most once.
 */
package io.ralraro.enterprise.exec.internal.mcp.mock.tools

import io.ralraro.enterprise.exec.internal.mcp2.ScratchConfigFile
import io.ralraro.enterprise.exec.internal.mock.MockCommand
import io.ralraro.enterprise.exec.mcp.dto.MockServerIdentity
import java.io.File
import kotlin.concurrent.thread
import picocli.CommandLine

class MockServerRunner(
    private val command: MockCommand,
    val server: ScratchConfigFile?,
    val identity: MockServerIdentity,
    private val logDirectory: File? = null,
    private val onStopped: (MockServerRunner) -> Unit,
    private val stopTimeoutMillis: Long = 5000L,
) {
    private enum class State(val label: String) {
        STARTING("starting"),
        RUNNING("running"),
        CLEANUP_PENDING("cleanup_pending"),
        STOPPED("stopped"),
    }

    private val lock = Any()
    /**
     * Moves from STARTING to RUNNING, then CLEANUP_PENDING, then STOPPED. It stays CLEANUP_PENDING
     * while cleanup keeps failing.
     */
    private var state = State.STARTING

    val stateName: String get() = synchronized(lock) { state.label }

    val isServerThreadAlive: Boolean get() = serverThread.isAlive

    /**
     * Created unstarted so start() controls when execute begins. The finally block cleans up even
     * when the command exits on its own.
     */
    private val serverThread = thread(
        start = false,
        isDaemon = true,
        name = "ralraro-mock-${identity.mockId}"
    ) {
        try {
            CommandLine(command).execute()
        } catch (exception: Throwable) {
            System.err.println(
                "[MockServerTool] Mock '${identity.mockId}' failed: ${exception.message}"
            )
            exception.printStackTrace(System.err)
        } finally {
            runCatching { cleanup() }
                .onFailure {
                    System.err.println(
                        "[MockServerTool] Failed to clean up mock '${identity.mockId}': ${it.message}"
                    )
                }
        }
    }

    fun start() {
        try {
            serverThread.start()
            command.startStubs()
            synchronized(lock) {
                // If the command exits during startStubs, either the thread is dead or cleanup has
                // already moved state off STARTING, so readiness fails.
                check(state == State.STARTING && serverThread.isAlive) {
                    "Mock server '${identity.mockId}' exited before readiness completed."
                }
                state = State.RUNNING
            }
        } catch (exception: Throwable) {
            // stop() reports its failures as a return value rather than throwing
            val cleanupFailure = runCatching { stop() }.let { it.exceptionOrNull() ?: it.getOrNull() }
            if (cleanupFailure != null) {
                exception.addSuppressed(cleanupFailure)
            }
            throw exception
        }
    }

    fun stop(): Throwable? {
        synchronized(lock) {
            if (state != State.STOPPED) {
                // A STOPPED runner keeps its state, so the cleanup below becomes a no-op.
                state = State.CLEANUP_PENDING
            }
        }
        val failure = runCatching { command.close() }.exceptionOrNull()
        val unfinishedFailure = runCatching {
            awaitThread()
            if (serverThread.isAlive) {
                serverThread.interrupt()
                awaitThread()
            }
        }.exceptionOrNull()?.also { waitFailure -> failure?.let { waitFailure.addSuppressed(it) } } ?: failure
        // If the thread survives both joins, cleanup is skipped and left to the thread's own
        // finally block.
        if (serverThread.isAlive) {
            val timeout = IllegalStateException("Timed out waiting for mock server to stop")
            unfinishedFailure?.let { timeout.addSuppressed(it) }
            return timeout
        }
        val cleanupFailure = runCatching { cleanup() }.exceptionOrNull()
        return if (unfinishedFailure != null) {
            cleanupFailure?.let { unfinishedFailure.addSuppressed(it) }
            unfinishedFailure
        } else {
            cleanupFailure
        }
    }

    private fun cleanup() {
        synchronized(lock) {
            // Makes a second call, from stop() or the server thread, do nothing.
            if (state == State.STOPPED) return
            state = State.CLEANUP_PENDING
            val close = runCatching { server?.close() }.exceptionOrNull()
            val delete = runCatching {
                logDirectory?.let { directory ->
                    check(directory.deleteRecursively()) {
                        "Could not remove mock log directory: ${directory.path}"
                    }
                }
            }.exceptionOrNull()
            // The close failure is primary and the delete failure is attached to it. On either
            // failure, onStopped and STOPPED are skipped, so a later call retries.
            close?.let { first ->
                delete?.let { first.addSuppressed(it) }
                throw first
            }
            delete?.let { throw it }
            onStopped(this)
            state = State.STOPPED
        }
    }

    private fun awaitThread() {
        try {
            // Waits up to stopTimeoutMillis (5000 by default). stop() may call this twice, for
            // about 10 seconds in all.
            serverThread.join(stopTimeoutMillis)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that catching cleared, then rethrows to the caller.
            Thread.currentThread().interrupt()
            throw e
        }
    }
}
