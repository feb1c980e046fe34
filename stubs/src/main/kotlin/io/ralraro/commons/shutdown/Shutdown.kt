// Stand-in for the missing shared library: io.ralraro.commons.shutdown (ShutdownIntent, CoreShutdownIntent,
// ShutdownTask, ShutdownRegistration, ShutdownRegistrar) (written from its callers).
package io.ralraro.commons.shutdown

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** Why a task runs at shutdown; tasks run grouped by [order], lowest first. */
interface ShutdownIntent {
    val order: Int
}

enum class CoreShutdownIntent(override val order: Int) : ShutdownIntent {
    /** Stop servers and save what they hold before anything else is released. */
    PREPARE_DATA(0),
    GENERAL(100),
}

class ShutdownTask(val name: String, val intent: ShutdownIntent, val action: () -> Unit) {
    fun run() = action()
}

/** Handle of a registered task; closing it removes the task so it no longer runs at shutdown. */
fun interface ShutdownRegistration : AutoCloseable {
    override fun close()
}

interface ShutdownRegistrar {
    fun register(task: ShutdownTask): ShutdownRegistration
}

/**
 * Runs the registered tasks once, from a JVM shutdown hook installed on first registration, or
 * when [runAll] is called. A failing task is reported on stderr and the others still run.
 */
class JvmShutdownRegistrar : ShutdownRegistrar {
    private val tasks = CopyOnWriteArrayList<ShutdownTask>()
    private val hookInstalled = AtomicBoolean(false)
    private val ran = AtomicBoolean(false)

    override fun register(task: ShutdownTask): ShutdownRegistration {
        installHook()
        tasks.add(task)
        return ShutdownRegistration { tasks.remove(task) }
    }

    fun runAll() {
        if (!ran.compareAndSet(false, true)) return
        tasks.sortedBy { it.intent.order }.forEach { task ->
            try {
                task.run()
            } catch (e: Throwable) {
                System.err.println("Shutdown task ${task.name} failed: ${e.message ?: e.javaClass.name}")
            }
        }
        tasks.clear()
    }

    private fun installHook() {
        if (hookInstalled.compareAndSet(false, true)) {
            try {
                Runtime.getRuntime().addShutdownHook(Thread({ runAll() }, "ralraro-shutdown"))
            } catch (_: IllegalStateException) {
                // Already shutting down; tasks registered now cannot run from a hook.
            }
        }
    }
}
