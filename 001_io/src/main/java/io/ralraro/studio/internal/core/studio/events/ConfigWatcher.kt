/*
 * Watches the config file's directory and, after a debounce, reloads the spec entries the config
 * lists. It then publishes one DATA event for each spec file that was added, removed, or whose
 * test filter changed. Events from the watcher listener pass shouldReload and schedule a reload,
 * and a newer event cancels the pending one. specIndex is keyed by canonical spec path and is
 * swapped in whole on each reload. close cancels the pending reload, the executor and the
 * publishing scope.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.core.SpecificationSourceEntry
import io.ralraro.core.getConfigFilePath
import io.ralraro.studio.internal.core.studio.util.loadConfigOrDefault
import java.io.File
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ConfigWatcher(
    baseDir: String,
    private val configKey: String,
    watcher: FileWatcher2,
    private val eventSink: EventPublisher,
    private val debounceMillis: Long = 500,
) : AutoCloseable {
    /**
     * One daemon thread runs every reload, so reloads never overlap and the thread does not keep
     * the JVM alive.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "config-watcher-debounce").apply { isDaemon = true }
    }
    private val pendingReload = AtomicReference<ScheduledFuture<*>?>(null)
    private val scope = CoroutineScope(Dispatchers.IO)
    private val configFile = File(getConfigFilePath(baseDir))
    private val configFileKey = canonicalPathOf(configFile)
    private val comparator = SpecEntryComparator()

    @Volatile
    private var specIndex: Map<String, WatchState> = emptyMap()

    init {
        // The baseline is built before the listener is added, so the first reload has an index to
        // compare against.
        specIndex = loadSpecs()
        val dir = configFile.parentFile ?: File(baseDir)
        watcher.watchDirectory(dir)
        watcher.addListener { file, kind -> onFileEvent(file, kind) }
    }

    override fun close() {
        // cancel(false) stops a reload that has not started yet but lets a running one finish.
        pendingReload.getAndSet(null)?.cancel(false)
        executor.shutdownNow()
        scope.cancel()
    }

    private fun onFileEvent(file: File, kind: WatchEvent.Kind<*>) {
        if (!shouldReload(file, kind)) return
        scheduleReload()
    }

    private fun shouldReload(file: File, kind: WatchEvent.Kind<*>): Boolean {
        if (kind != StandardWatchEventKinds.ENTRY_CREATE && kind != StandardWatchEventKinds.ENTRY_MODIFY && kind != StandardWatchEventKinds.ENTRY_DELETE) return false
        // Canonical paths are compared so that relative or linked paths naming the config file
        // still match.
        return canonicalPathOf(file) == configFileKey
    }

    // Debounces bursts of file events into a single reload
    private fun scheduleReload() {
        // Each event replaces the pending reload, so with the default 500 ms delay, edits 100 ms
        // apart yield one reload 500 ms after the last edit.
        pendingReload.getAndSet(null)?.cancel(false)
        val future = try {
            executor.schedule(Runnable { reloadSpecs() }, debounceMillis, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            // Scheduling fails once close has shut the executor down, and the event is then
            // dropped.
            return
        }
        pendingReload.set(future)
    }

    private fun reloadSpecs() {
        val previous = specIndex
        val current = loadSpecs()
        specIndex = current
        // When the previous index is empty nothing is published, so specs that appear in a config
        // which listed none emit no events.
        if (previous.isEmpty()) return
        val changedFiles = changedSpecFiles(previous, current, comparator)
        scope.launch {
            changedFiles.forEach { file ->
                val event = StudioEvent(
                    id = "CONFIG_WATCHER",
                    type = StreamEventType.DATA,
                    data = file.canonicalPath,
                )
                eventSink.publish(configKey, event)
            }
        }
    }

    private fun loadSpecs(): Map<String, WatchState> {
        val config = loadConfigOrDefault(configFile.path)
        val filter = config.testFilter
        // Entries are taken source by source, test before mock, and distinctBy keeps the first
        // entry for each canonical spec path.
        return config.specificationSources
            .asSequence()
            .flatMap { source -> (source.test + source.mock).asSequence() }
            .distinctBy { entry -> specPathOf(entry) }
            .associateBy { entry -> canonicalPathOf(entry.specFile) }
            .mapValues { (_, entry) -> WatchState(entry = entry, filter = filter) }
    }

    private class SpecEntryComparator : Comparator<WatchState> {
        override fun compare(a: WatchState, b: WatchState): Int {
            // States with equal filters compare as equal whatever their entries; compareValues
            // orders null before non-null.
            return compareValues(a.filter, b.filter)
        }
    }

    private fun changedSpecFiles(
        previous: Map<String, WatchState>,
        current: Map<String, WatchState>,
        comparator: Comparator<WatchState>
    ): List<File> {
        return (previous.keys + current.keys).mapNotNull { key ->
            val a = previous[key]
            val b = current[key]
            // Example: with previous {A} and current {A, B}, an unchanged filter yields only B,
            // while a changed filter yields A and B.
            val isDifferent = a == null || b == null || comparator.compare(a, b) != 0
            if (!isDifferent) return@mapNotNull null
            (b ?: a)!!.entry.specFile
        }
    }

    private fun specPathOf(entry: SpecificationSourceEntry): String {
        return canonicalPathOf(entry.specFile)
    }

    private fun canonicalPathOf(file: File): String {
        // canonicalPath can throw IOException, in which case the absolute path is used as the key.
        return runCatching { file.canonicalPath }.getOrElse { file.absolutePath }
    }
}
