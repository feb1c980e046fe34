package io.ralraro.studio.internal.core.studio.services

import io.ralraro.core.RalraroConfig
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.TaskRegistry
import io.ralraro.studio.internal.core.studio.util.ProcEventLog
import io.ralraro.studio.internal.core.studio.util.loadConfigOrDefault
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What one browser session owns that the routes reach through [StudioServices.from]: its queue of
 * background tasks and the publisher of its events (which the SSE route streams to it). Services
 * that routes add for the session ([component]) are closed with it.
 */
class SessionServices(
    val sessionId: String,
    val projectDirectory: String,
    val configPath: String,
    val hub: ProcEventLog = ProcEventLog(),
    val messenger: EventPublisher = EventPublisher(hub),
    val dataStore: TaskRegistry = TaskRegistry(),
) : Closeable {
    private val components = ConcurrentHashMap<Class<*>, AutoCloseable>()
    private val fileCaches = CopyOnWriteArrayList<(String) -> Unit>()

    /** Registers a cache of what a session service read from its files; [evictCache] drops a file's entries. */
    fun addFileCache(evict: (String) -> Unit) {
        fileCaches.add(evict)
    }

    /** Drops what the session's services cached from the file at [path] (after it was saved). */
    fun evictCache(path: String) {
        fileCaches.forEach { it(path) }
    }

    /**
     * The session's one [type] service, made by [create] on first use and closed with the session.
     * [create] may ask for other components, so it runs outside the map's own update.
     */
    fun <T : AutoCloseable> component(type: Class<T>, create: () -> T): T =
        type.cast(components[type] ?: create().let { made -> components.putIfAbsent(type, made)?.also { made.close() } ?: made })

    /** The session's [type] service if it was made. */
    fun <T : AutoCloseable> existing(type: Class<T>): T? = components[type]?.let(type::cast)

    /** Makes [instance] the session's [type] service (when a restart made a new one). */
    fun <T : AutoCloseable> replace(type: Class<T>, instance: T) {
        components[type] = instance
    }

    /** Closes the session's [type] service and forgets it, so the next [component] call makes a new one. */
    fun release(type: Class<*>) {
        components.remove(type)?.let { try { it.close() } catch (_: Exception) {} }
    }

    // Loaded from disk on every call, so edits to the config file are picked up without a restart.
    val config: RalraroConfig get() = loadConfigOrDefault(configPath)

    fun tasks(): TaskRegistry = dataStore

    fun events(): EventPublisher = messenger

    override fun close() {
        components.values.forEach { try { it.close() } catch (_: Exception) {} }
        try { dataStore.close() } catch (_: Exception) {}
    }
}
