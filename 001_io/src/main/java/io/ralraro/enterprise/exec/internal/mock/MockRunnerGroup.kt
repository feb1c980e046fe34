/*
 * Runs mock runners on a shared executor and ties their lifecycle together. Each submit registers
 * a shutdown hook on first use, records the runner and queues a task. If any task throws or
 * returns a non-zero code, status is set to 1 and the whole group is closed. The caller must call
 * finish once; awaitStubStart waits for that signal, rethrows any recorded failure and then checks
 * readiness. report blocks until close releases stoppedLatch and maps status to an exit code.
 */
package io.ralraro.enterprise.exec.internal.mock

import io.ralraro.commons.shutdown.CoreShutdownIntent
import io.ralraro.commons.shutdown.ShutdownRegistrar
import io.ralraro.commons.shutdown.ShutdownRegistration
import io.ralraro.core.lifecycle.RalraroLifecycle
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.enterprise.runtime.ExitCode
import io.ralraro.enterprise.runtime.registerCloseable
import io.ralraro.stub.RalraroMockRunner
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking

class MockRunnerGroup(
    private val executor: ExecutorService,
    private val shutdownRegistrar: ShutdownRegistrar = RalraroLifecycle.shutdownRegistrar
) : MockExecutor {
    // Set to 1 once a mock fails or exits with a non-zero code
    private val status = AtomicInteger(0)
    /**
     * Only close counts this down, so report waits until the group is shut down.
     */
    private val stoppedLatch = CountDownLatch(1)

    private val futures = CopyOnWriteArrayList<Future<*>>()
    private val runners = CopyOnWriteArrayList<RalraroMockRunner>()
    private val startedLatch = CountDownLatch(1)
    private val startFailure = AtomicReference<Throwable?>(null)

    /**
     * Guards closed and registration, so no task is submitted after close has started.
     */
    private val lock = Any()
    private var closed = false
    private var registration: ShutdownRegistration? = null

    companion object {
        private fun startMock(name: String, callable: Callable<out Int?>, group: MockRunnerGroup) = try {
            logger.log("Starting $name mock...")

            // Only an exact 0 keeps the group running. A null or any other code, for example 1,
            // calls markStopped, which sets status to 1 and closes every mock.
            when (callable.call()) {
                0 -> Unit
                else -> group.markStopped()
            }
        } catch (e: InterruptedException) {
            // Interruption, such as the cancel(true) in close, restores the flag and does not
            // count as a failure.
            Thread.currentThread().interrupt()
        } catch (e: Throwable) {
            logger.log(e, "Failed to start mock server")
            group.markStopped()
        }
    }

    override fun submit(task: Callable<Int>, name: String, runner: RalraroMockRunner) {
        synchronized(lock) {
            if (closed) return

            registerShutdownHook()
            runners.add(runner)
            // The group is passed along so one failing mock can stop all its siblings.
            val future = executor.submit { startMock(name, task, this) }
            futures.add(future)
        }
    }

    override fun finish(error: Throwable?) {
        // A null error leaves the slot empty, so the first non-null error is kept; later calls
        // only repeat the countdown.
        startFailure.compareAndSet(null, error)
        startedLatch.countDown()
    }

    override fun awaitStubStart(timeoutMs: Long, failIfNoRunners: Boolean) {
        if (!startedLatch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            throw ContractException("Timed out waiting for mock runners to start")
        }

        // The recorded start failure is rethrown as-is, before readiness is checked.
        startFailure.get()?.let { throw it }
        if (runners.isEmpty()) {
            if (failIfNoRunners) {
                throw ContractException("Ralraro Config does not contain any runnable mock configurations")
            }

            return
        }

        // Readiness is checked runner by runner, blocking the calling thread.
        runBlocking {
            runners.forEach { runner ->
                runner.checkReadiness()
            }
        }
    }

    override fun report(failIfEmpty: Boolean): ExitCode {
        if (futures.isEmpty() && failIfEmpty) {
            throw ContractException("Ralraro Config does not contain any runnable mock configurations")
        }

        stoppedLatch.await()
        println("All Mocks stopped")

        // Status is only ever 0 or 1 here.
        return ExitCode.LOOKUP.fromCode(status.get())
    }

    private fun markStopped() {
        // Once set to 1, status never returns to 0.
        status.compareAndSet(0, 1)
        close()
    }

    override fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            registration?.close()
            registration = null
        }

        // This part runs outside the lock. closed is already true, so a repeated close returns
        // early and later submits are ignored.
        futures.forEach { it.cancel(true) }
        runners.forEach {
            runCatching(it::close)
                .onFailure { throwable ->
                    if (throwable is InterruptedException) Thread.currentThread().interrupt()
                    logger.debug(throwable, "Failed to shut down mock server")
                }
        }
        runners.clear()
        futures.clear()
        executor.shutdownNow()
        stoppedLatch.countDown()
    }

    private fun registerShutdownHook() {
        // Only called under the lock from submit, so at most one registration exists; it lets
        // process shutdown close this group.
        if (registration != null) return
        registration = shutdownRegistrar.registerCloseable(
            name = "enterprise.mock.lifecycle",
            intent = CoreShutdownIntent.PREPARE_DATA,
            closeable = this
        )
    }
}
