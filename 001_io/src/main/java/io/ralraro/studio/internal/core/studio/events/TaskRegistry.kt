/*
 * Runs named suspend blocks on a coroutine scope, tracking each name in a concurrent map as
 * Pending after registration and RunningTask after start. A name is free again once stop drops a
 * pending entry or the launched block ends. As a StopCondition, running code polls
 * shouldAbort(name) for a cancel request.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.asynctest.StopCondition
import io.ralraro.studio.internal.core.studio.stoppage.StudioTestStoppedError
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TaskRegistry(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : StopCondition, Closeable {

    private val tasks = ConcurrentHashMap<String, TaskState>()

    fun register(name: String, block: suspend () -> Unit) {
        addTask(name, block, cancellable = true)
    }

    fun registerUncancellable(name: String, block: suspend () -> Unit) {
        addTask(name, block, cancellable = false)
    }

    private fun addTask(name: String, block: suspend () -> Unit, cancellable: Boolean) {
        // compute makes the duplicate check and insert atomic, so a second registration of a name
        // throws and leaves the existing entry untouched.
        tasks.compute(name) { id, existing ->
            when (existing) {
                null -> TaskState.Pending(block, cancellable)
                else -> throw IllegalStateException("Task with id $name is already registered")
            }
        }
    }

    /**
     * The deferred settles only after start(name) runs the block; a failure both fails the
     * deferred and is rethrown into the launched job.
     */
    fun <T> async(name: String, block: suspend () -> T): CompletableDeferred<T> {
        val deferred = CompletableDeferred<T>()
        register(name) {
            try {
                deferred.complete(block())
            } catch (e: Throwable) {
                deferred.completeExceptionally(e)
                throw e
            }
        }
        return deferred
    }

    fun isRegistered(name: String): Boolean {
        return tasks.containsKey(name)
    }

    /**
     * False for unknown or pending names; only a running entry can ask to abort.
     */
    override fun shouldAbort(name: String): Boolean {
        return (tasks[name] as? TaskState.RunningTask)?.handle?.isCancelRequested() == true
    }

    fun start(name: String) {
        val currentState = tasks[name] ?: error("Task $name not registered")

        when (currentState) {
            is TaskState.RunningTask -> error("Task $name already running")
            is TaskState.Pending -> {
                val handle = CancellableTask(currentState.cancellable)
                val runningState = TaskState.RunningTask(handle)

                // The conditional replace fails if another thread started or stopped this name
                // after the read, so only one caller launches the block.
                if (!tasks.replace(name, currentState, runningState)) {
                    error("Concurrency error: Task $name state changed")
                }

                val job = scope.launch {
                    try {
                        currentState.block()
                    } catch (e: StudioTestStoppedError) {
                        logger.debug("Task with id $name was stopped using StudioStopOutOfMemoryError")
                    } finally {
                        // Frees the name when the block ends, whether it returned, was stopped or
                        // threw.
                        tasks.remove(name, runningState)
                    }
                }

                handle.bindJob(job)
            }
        }
    }

    fun stop(name: String) {
        // Returning null removes a pending entry outright; a running one stays mapped and is only
        // asked to cancel, leaving removal to start's finally block.
        tasks.compute(name) { id, state ->
            when (state) {
                null -> error("Task with id $name is not registered")
                is TaskState.Pending -> null
                is TaskState.RunningTask -> {
                    state.handle.cancel()
                    state
                }
            }
        }
    }

    override fun close() {
        // Each stop error is logged so the remaining names are still stopped before the scope is
        // cancelled.
        tasks.keys.forEach {
            try {
                stop(it)
            } catch(e: Throwable) {
                logger.debug(e)
            }
        }
        try {
            scope.cancel()
        } catch(e: Throwable) {
            logger.debug(e)
        }
    }
}
