/*
 * Tracks directories registered with one WatchService, with two concurrent maps translating
 * between each path and its WatchKey. A consumer blocks in getWatchedPath until a key is
 * signalled, drains that directory's events with pollEvents, then calls isWatching, which resets
 * the key so it can be signalled again and forgets it once invalid.
 */
package io.ralraro.studio.internal.core.studio.events

import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentHashMap

class DirectoryWatcher(private val watchService: WatchService = FileSystems.getDefault().newWatchService()) : FileWatcher {
    private val keyByPath = ConcurrentHashMap<Path, WatchKey>()
    private val pathByKey = ConcurrentHashMap<WatchKey, Path>()

    override fun watch(path: Path, vararg kinds: WatchEvent.Kind<*>) {
        // A path already registered is skipped, so event kinds passed on a later call are ignored.
        if (keyByPath.containsKey(path)) return
        val key = path.register(watchService, *kinds)
        keyByPath[path] = key
        pathByKey[key] = path
    }

    override fun getWatchedPath(): Path? {
        val key = watchService.take()
        val watchedPath = pathByKey[key]
        if (watchedPath == null) key.reset()
        return watchedPath
    }

    override fun pollEvents(path: Path): List<WatchRecord> {
        val key = keyByPath[path] ?: return emptyList()
        return key.pollEvents().mapNotNull { event ->
            val contextPath = event.context() as? Path ?: return@mapNotNull null
            WatchRecord(
                file = path.resolve(contextPath).toFile().canonicalFile,
                kind = event.kind()
            )
        }
    }

    override fun isWatching(path: Path): Boolean {
        val key = keyByPath[path] ?: return false
        // Resetting re-arms the key; false means it was cancelled or its directory is gone, so
        // both mappings are removed.
        val stillValid = key.reset()
        if (stillValid) return true
        keyByPath.remove(path, key)
        pathByKey.remove(key, path)
        return false
    }

    override fun unwatch(path: Path) {
        val key = keyByPath.remove(path) ?: return
        pathByKey.remove(key)
        key.cancel()
    }

    override fun close() = watchService.close()
}
