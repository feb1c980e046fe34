/*
 * Watches a root directory, plus any directories and files that callers ask for, through a
 * FileWatcher, and publishes each change as a JSON WatcherEvent to the session's EventPublisher.
 * Callers register and release interest by reference count, so a watch is added on the first
 * request and dropped on the last release. A directory that does not exist yet is handled by
 * watching its nearest existing ancestor, with a pending registration that follows each path
 * segment as it is created. A single event loop launched on the scope takes paths from the
 * handler, registers new subdirectories, notifies listeners and then publishes. Markers set by
 * recordEvent hold back matching events for up to debounceMillis.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.dto.WatcherEvent
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * debounceMillis is how long, in milliseconds, a marker set by recordEvent can still suppress an
 * event; by default the kafka-logs folder under the root is ignored.
 */
class FileWatcher2(
    private val eventSender: EventPublisher,
    private val sessionId: String,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    rootPath: String,
    ignoredFiles: List<File> = listOf(File(rootPath, "kafka-logs")),
    private val debounceMillis: Long = 10_000,
    private val pathHandler: FileWatcher = DirectoryWatcher(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AutoCloseable {

    private val rootDir = File(rootPath).canonicalFile
    /**
     * Canonical paths are stored so that the prefix check in isIgnored also matches every file
     * below an ignored folder.
     */
    private val ignoredPaths = ignoredFiles.map { it.canonicalFile.toPath() }.toSet()

    /**
     * Holds canonical directories and also canonical files from watchFiles; the entry for a file
     * stands for the watch on its parent.
     */
    private val registeredDirs = ConcurrentHashMap.newKeySet<File>()
    /**
     * An entry is removed when its count reaches zero, so containsKey means at least one caller
     * still wants that path watched.
     */
    private val refCounts = ConcurrentHashMap<File, Int>()
    /**
     * Paths actually registered with pathHandler; for a watched file this is its parent directory.
     */
    private val watchedPaths: MutableSet<Path> = ConcurrentHashMap.newKeySet<Path>()
    /**
     * Keyed by the missing target directory; each value records which existing ancestor is watched
     * and which child name it waits for.
     */
    private val pendingRegistrations = ConcurrentHashMap<Path, PendingWatch>()
    private val recentEvents = CopyOnWriteArrayList<SuppressionMarker>()
    private val listeners = CopyOnWriteArrayList<(File, WatchEvent.Kind<*>) -> Unit>()

    /**
     * The loop is launched before the root is registered, and it runs until the scope is cancelled
     * or the watch service closes.
     */
    init {
        scope.launch {
            runEventLoop()
        }
        watchDirectory(rootDir)
    }


    /**
     * Ignored files are skipped before the checks, and a failing require stops the list part way,
     * leaving the earlier files counted and watched.
     */
    fun watchFiles(files: List<File>) {
        files.forEach {
            if(isIgnored(it)) return@forEach
            require(it.isFile) { "File must be a file, not a directory: ${it.canonicalPath}" }
            require(it.exists()) { "File does not exist: ${it.canonicalPath}" }
            val file = it.canonicalFile
            val firstFileRef = incrementRef(file)
            // Only the first reference registers the parent directory; later calls for the same
            // file only raise its count.
            if(firstFileRef && registeredDirs.add(file)) {
                registerWatch(file.parentFile.toPath())
            }
        }
    }

    fun watchDirectory(file: File) {
        if(isIgnored(file)) return
        val dir = file.canonicalFile
        if (!dir.exists()) {
            // The missing directory is still counted, because resolvePending and
            // watchNearestExisting register a target only when refCounts holds it.
            incrementRef(dir)
            watchNearestExisting(dir)
            return
        }
        require(dir.isDirectory) { "Directory must be a directory, not a file: ${dir.canonicalPath}" }
        val firstDirRef = incrementRef(dir)
        if (firstDirRef && registeredDirs.add(dir)) {
            registerWatch(dir.toPath())
        }
    }

    private fun registerWatch(path: Path) {
        // watchedPaths guards against registering one path twice, and the rollback on failure lets
        // a later call try again.
        if(!watchedPaths.add(path)) return
        try {
            pathHandler.watch(path, ENTRY_MODIFY, ENTRY_CREATE, ENTRY_DELETE)
        } catch (t: Throwable) {
            watchedPaths.remove(path)
            throw t
        }
    }

    /**
     * Used for directories that appear while the loop runs; they are not counted, and a failed
     * registration is dropped quietly so the loop goes on.
     */
    private fun watchNewDirectory(file: File) {
        if(isIgnored(file)) return
        val dir = file.canonicalFile
        if (!dir.exists() || !dir.isDirectory) return
        if(!registeredDirs.add(dir)) return
        try {
            registerWatch(dir.toPath())
        } catch (_: Throwable) {
            registeredDirs.remove(dir)
        }
    }

    /**
     * For example, with target /r/a/b/c where only /r/a exists, /r/a is watched with nextName "b";
     * once b is created, resolvePending calls this again and it waits on /r/a/b for "c".
     */
    private fun watchNearestExisting(file: File) {
        if(isIgnored(file)) return
        val target = file.canonicalFile.toPath()
        val exists = target.toFile().takeIf { it.exists() }
        if (exists != null) { // Target exists now, so it no longer needs a pending registration
            require(exists.isDirectory) { "Directory must be a directory, not a file: ${exists.canonicalPath}" }
            // watch the dir only if its part of managed dirs
            if (refCounts.containsKey(exists.canonicalFile) && registeredDirs.add(exists.canonicalFile)) {
                registerWatch(target)
            }
            pendingRegistrations.remove(target)
            return
        }
        // Walks up the parents from the target itself until one exists on disk.
        val watched = generateSequence(target.toFile()) { it.parentFile }.firstOrNull { dir ->
            dir.exists()
        } ?: return // means no paths exists, so we can't watch further in this scenario
        val watchedPath = watched.canonicalFile.toPath()
        val relative = watchedPath.relativize(target)
        if (relative.nameCount == 0) return // target is the watched dir itself, so there is no next name to wait for
        val nextName = relative.getName(0).toString()
        registerWatch(watchedPath)
        pendingRegistrations[target] = PendingWatch(
            target = target,
            watching = watchedPath,
            nextName = nextName,
        )
    }

    // Completes pending registrations that wait for `name` to appear under `path`
    fun resolvePending(path: Path, name: String) {
        // Only registrations that wait on this exact directory for this exact child name are
        // affected.
        val pending = pendingRegistrations.values.filter { it.watching == path && it.nextName == name }
        if (pending.isEmpty()) return
        val created = path.resolve(name).toFile().canonicalFile
        // If the new entry is a plain file, the pending registrations stay in place.
        if (!created.isDirectory) return
        pending.forEach {
            pendingRegistrations.remove(it.target)
            if (created.toPath() == it.target) {
                if (refCounts.containsKey(created) && registeredDirs.add(created)) {
                    registerWatch(it.target)
                }
            } else {
                // The created directory is only an ancestor of the target, so the wait moves one
                // level down.
                watchNearestExisting(it.target.toFile())
            }
        }
    }

    /**
     * A call without a prior reference still clears state for the path, and RETAINED returns early
     * so the other holders keep their watch.
     */
    fun unwatch(file: File) {
        val dir = file.canonicalFile
        when (decrementRef(dir)) {
            RefCountState.NO_REF_COUNT -> Unit // we don't have any refs. no-op
            RefCountState.RETAINED -> return // Means we still have some other watcher
            RefCountState.RELEASED -> Unit // zero now so we can unregister
        }

        val path = dir.toPath()
        registeredDirs.remove(dir)
        // Path.startsWith compares whole name elements, so the pending targets under the path are
        // dropped as well.
        pendingRegistrations.entries.removeIf { (_, pending) ->
            pending.target == path || pending.watching == path || pending.target.startsWith(path)
        }
        recentEvents.removeAll { it.path == path }
        // Child markers and the path's own watch are dropped only while the path is still a
        // directory on disk.
        if (dir.isDirectory) {
            recentEvents.removeAll { it.path.startsWith(path) }
            // means this is the dir we are watching, so we should unwatch it because no other refs
            if (watchedPaths.remove(path)) {
                pathHandler.unwatch(path)
            }
        } else {
            // A file's watch is on its parent, which is dropped with its last watched file unless
            // the parent is watched as a directory or a pending registration waits on it.
            // watchFiles registers it again.
            val parent = dir.parentFile
            val parentPath = parent.toPath()
            // The parent's watch stays while the parent is itself registered, while another
            // watched file shares it, or while a pending registration watches it.
            if (parent !in registeredDirs && registeredDirs.none { it.parentFile == parent && !it.isDirectory } &&
                pendingRegistrations.values.none { it.watching == parentPath } && watchedPaths.remove(parentPath)) {
                pathHandler.unwatch(parentPath)
            }
        }
    }

    fun addListener(listener: (File, WatchEvent.Kind<*>) -> Unit) {
        listeners.add(listener)
    }

    /**
     * A null kind matches any event kind; calling again for the same path and kind adds to the
     * count and restarts the window. For example, recordEvent(f, ENTRY_MODIFY, 2) suppresses the
     * next two modify events for f.
     */
    fun recordEvent(file: File, kind: WatchEvent.Kind<*>? = null, count: Int = 1) {
        val path = file.canonicalFile.toPath()
        val now = System.currentTimeMillis()
        val kindName = kind?.name()
        val record = recentEvents.firstOrNull { it.path == path && it.kindName == kindName }
        if (record == null) {
            recentEvents.add(SuppressionMarker(path, kindName, now, count))
        } else {
            recentEvents.remove(record)
            recentEvents.add(record.copy(createdAtMillis = now, remaining = record.remaining + count))
        }
        pruneExpired(now)
    }


    private fun pruneExpired(now: Long = System.currentTimeMillis()) {
        // Markers older than debounceMillis are removed, so they can no longer suppress anything.
        recentEvents.removeAll { now - it.createdAtMillis > debounceMillis }
    }

    // Consumes one recorded marker for the file; a match means the event is not published
    private fun isDuplicate(file: File, kind: WatchEvent.Kind<*>): Boolean {
        val now = System.currentTimeMillis()
        val path = file.canonicalFile.toPath()
        // Only the earliest marker for the path is checked; a kind mismatch on it returns false
        // without looking at later markers.
        val record = recentEvents.firstOrNull { it.path == path } ?: return false
        if (now - record.createdAtMillis > debounceMillis) {
            recentEvents.remove(record)
            return false
        }
        if (record.kindName != null && record.kindName != kind.name()) return false
        recentEvents.remove(record)
        // A marker with one use left is consumed entirely; otherwise it is put back with one fewer
        // use and its original timestamp.
        if (record.remaining <= 1) return true
        recentEvents.add(record.copy(remaining = record.remaining - 1))
        return true
    }

    /**
     * True only when the count goes from absent to 1, which is the moment a watch must be
     * registered.
     */
    private fun incrementRef(file: File): Boolean = refCounts.merge(file, 1, Int::plus) == 1

    private fun decrementRef(file: File): RefCountState {
        // The compare-and-set retry keeps concurrent increments and decrements from losing
        // updates; a count of 1 or below removes the entry and reports RELEASED.
        while (true) {
            val current = refCounts[file] ?: return RefCountState.NO_REF_COUNT
            if (current <= 1) {
                if (refCounts.remove(file, current)) return RefCountState.RELEASED
            } else {
                if (refCounts.replace(file, current, current - 1)) return RefCountState.RETAINED
            }
        }
    }

    private suspend fun runEventLoop() {
        try {
            while (true) {
                // The call may block, so it runs on the dispatcher; a null result just starts the
                // loop over.
                val path = withContext(dispatcher) {
                    pathHandler.getWatchedPath()
                } ?: continue
                val events = pathHandler.pollEvents(path)
                if(isIgnored(path.toFile())) {
                    pathHandler.isWatching(path)
                    continue
                }
                for ((file, kind) in events) {
                    if (isIgnored(file)) continue
                    // A failing event is logged and does not stop the loop or the later events.
                    runCatching {
                        // resolvePending runs first because it adds a counted target to
                        // registeredDirs, which then keeps watchNewDirectory from registering the
                        // same directory again.
                        if (kind == ENTRY_CREATE) resolvePending(path, file.name)
                        if (file.isDirectory && file !in registeredDirs) {
                            watchNewDirectory(file)
                        }
                        // Listeners get every event that is not ignored, including events that a
                        // marker then holds back from publishing.
                        listeners.forEach { listener ->
                            runCatching {
                                listener(file, kind)
                            }.onFailure { e -> logger.debug(e) }
                        }
                        if (!isDuplicate(file, kind)) {
                            sendEvent(file, kind)
                        }
                    }.onFailure { e -> logger.debug(e) }
                }
                // Once the handler stops watching the path, its state is dropped and a delete
                // event for the directory itself is published in its own coroutine, without
                // checking markers.
                if (!pathHandler.isWatching(path)) {
                    registeredDirs.remove(path.toFile().canonicalFile)
                    if (watchedPaths.remove(path)) {
                        scope.launch { sendEvent(path.toFile(), ENTRY_DELETE) }
                    }
                }
            }
        } catch (_: ClosedWatchServiceException) {
            // Means path/service is closed, so we should exit the loop
        } catch (e: Exception) {
            logger.debug(e)
        }
    }

    /**
     * The path is not canonicalised here, unlike in isRegistered and getRefCount.
     */
    fun isWatched(path: Path): Boolean = path in watchedPaths

    fun isRegistered(file: File): Boolean = registeredDirs.contains(file.canonicalFile)

    fun hasPending(path: Path): Boolean = pendingRegistrations.containsKey(path)

    fun getRefCount(file: File): Int? = refCounts[file.canonicalFile]

    private suspend fun sendEvent(file: File, kind: WatchEvent.Kind<*>) {
        val json = Json
        // Each event carries rootDir and is published under this watcher's sessionId as a WATCHER
        // data event.
        val watchEvent = WatcherEvent(file, kind, rootDir)
        eventSender.publish(
            sessionId,
            StudioEvent("WATCHER", StreamEventType.DATA, json.encodeToString(WatcherEvent.serializer(), watchEvent)),
        )
    }

    override fun close() {
        // This cancels the whole scope, which stops the loop and also any other coroutines that
        // share the given scope.
        scope.cancel()
        pathHandler.close()
    }

    private fun isIgnored(file: File): Boolean {
        val targetPath = file.canonicalFile.toPath()
        // A path equal to an ignored path counts as ignored, as does any path below it.
        return ignoredPaths.any { targetPath.startsWith(it) }
    }
}
