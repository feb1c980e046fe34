/*
 * Watches a root directory tree and chosen files through one WatchService, and sends each create,
 * modify or delete to one session as a JSON-encoded WatcherEvent. Construction starts the
 * background loop and registers the root. watch and registerDirectory record canonical paths in a
 * shared set and map each watched directory to its WatchKey; a file is watched through its
 * parent's key. The loop waits on the service, maps the signalled key back to its directory,
 * registers new subdirectories and reports a directory as deleted once its key turns invalid.
 */
package io.ralraro.studio.internal.core.studio.watcher

import io.ralraro.core.log.logger
import io.ralraro.studio.internal.config.ConfigStore
import io.ralraro.studio.internal.core.studio.dto.WatcherEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers files & directories for watching and sends [WatcherEvent]s, serialized to JSON,
 * as Message2(WATCHER, DATA, ...) messages to a session.
 *
 * Responsibilities:
 *  - Exposes [watch] to request watching of specific files.
 *  - Runs a watch loop that emits [WatcherEvent]s on create/modify/delete of files
 *    and automatically registers newly discovered sub-directories.
 */
class FileWatcher(
    private val sender: MessageSender,
    private val sessionId: String,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    watchRootPath: String,
    private val configStore: ConfigStore,
    private val ignoredFiles: List<File> = listOf(File(watchRootPath, "kafka-logs"))
) : AutoCloseable {
    /**
     * Canonical, so it matches the canonical paths stored and emitted elsewhere.
     */
    private val watchRoot = File(watchRootPath).canonicalFile
    private val watchService: WatchService = FileSystems.getDefault().newWatchService()
    /**
     * Holds both files and directories; membership is what makes repeated watch or
     * registerDirectory calls return early.
     */
    private val registeredDirs = ConcurrentHashMap.newKeySet<File>()
    /**
     * Keyed by directory path, and getOrPut keeps a single key per directory even when several of
     * its files are watched.
     */
    private val watchKeys = ConcurrentHashMap<Path, WatchKey>()

    init {
        // take blocks until a registered key is signalled, so starting the loop before the root is
        // registered only starts the wait sooner.
        scope.launch { watchLoop() }
        registerDirectory(watchRoot)
    }

    /**
     * Ignored files are skipped silently; a failed require throws, and files earlier in the list
     * stay registered.
     */
    fun watch(files: List<File>) {
        files.forEach { file ->
            if (isIgnored(file)) return@forEach
            require(file.isFile) { "File must be a file, not a directory: ${file.canonicalPath}" }
            require(file.exists()) { "File does not exist: ${file.canonicalPath}" }

            val canonical = file.canonicalFile
            val added = registeredDirs.add(canonical)
            if (!added) return@forEach
            val dirPath = canonical.parentFile.toPath()
            // Registering the parent means events for every entry in that directory arrive, not
            // only for the watched file.
            watchKeys.getOrPut(dirPath) {
                dirPath.register(watchService, ENTRY_MODIFY, ENTRY_CREATE, ENTRY_DELETE)
            }
        }
    }
    fun registerDirectory(dir: File) {
        if(isIgnored(dir)) return
        // A missing directory is created, and its create event is sent from a separate coroutine.
        if (!dir.exists()) {
            dir.mkdirs()
            scope.launch { sendEvent(dir, ENTRY_CREATE) }
        }
        require(dir.isDirectory) { "Directory must be a directory, not a file: ${dir.canonicalPath}" }
        val canonical = dir.canonicalFile
        val added = registeredDirs.add(canonical)
        if (!added) return
        val path = canonical.toPath()
        watchKeys.getOrPut(path) {
            path.register(watchService, ENTRY_MODIFY, ENTRY_CREATE, ENTRY_DELETE)
        }
    }

    fun unregister(file: File) {
        registeredDirs.remove(file.canonicalFile)
        if (file.isDirectory) watchKeys.remove(file.canonicalFile.toPath())?.cancel()
        else {
            // A file's key is on its parent. It is dropped with the last watched file there unless
            // the parent is registered as a directory, and watch registers it again.
            val parent = file.canonicalFile.parentFile
            // For example, with a.txt and b.txt watched in /d, unregistering a.txt keeps the /d
            // key because b.txt remains; isDirectory reads the current disk state.
            if (parent !in registeredDirs && registeredDirs.none { it.parentFile == parent && !it.isDirectory }) {
                watchKeys.remove(parent.toPath())?.cancel()
            }
        }
    }

    private fun isIgnored(file: File): Boolean {
        val canonical = file.canonicalFile
        return ignoredFiles.any {
            // Path.startsWith compares whole name elements, so kafka-logs/x is ignored but
            // kafka-logs2 is not.
            canonical.toPath().startsWith(it.canonicalFile.toPath())
        }
    }

    private suspend fun watchLoop() {
        try {
            while (true) {
                val key = try {
                    // Runs on the IO dispatcher because take blocks; close makes it throw
                    // ClosedWatchServiceException, which ends the loop.
                    withContext(Dispatchers.IO) { watchService.take() }
                } catch (e: ClosedWatchServiceException) {
                    break
                }

                // A key that was removed from the map, as unregister does, finds no path and is
                // skipped.
                val watchedDir = findWatchedPath(key) ?: continue
                val events = readEvents(key, watchedDir)

                val dirFile = watchedDir.toFile()
                // Events were already drained by readEvents, so an ignored directory's events are
                // dropped and its key is rearmed.
                if (isIgnored(dirFile)) {
                    key.reset()
                    continue
                }

                for ((file, kind) in events) {
                    // A failing event is logged and does not stop the loop or the later events.
                    try {
                        // Auto-register newly created sub-directories
                        if (file.isDirectory && file !in registeredDirs && !isIgnored(file)) {
                            registerDirectory(file)
                        }
                        // Every entry event in a watched directory is sent, including siblings of
                        // individually watched files.
                        sendEvent(file, kind)
                    } catch (e: Exception) {
                        logger.debug(e)
                    }
                }

                // reset returns false once the key is invalid, for example after the directory is
                // deleted, so both records are dropped.
                if (!key.reset()) {
                    watchKeys.remove(watchedDir)
                    registeredDirs.remove(watchedDir.toFile().canonicalFile)
                    val dir = watchedDir.toFile()
                    scope.launch {
                        sendEvent(dir, ENTRY_DELETE)
                    }
                }
            }
        } catch (e: Exception) {
            logger.debug(e)
        }
    }

    /**
     * Linear search by value, because the map is keyed by path, not by key.
     */
    private fun findWatchedPath(key: WatchKey): Path? =
        watchKeys.keys.firstOrNull { watchKeys[it] == key }

    private fun readEvents(key: WatchKey, watchedDir: Path): List<Pair<File, WatchEvent.Kind<*>>> =
        key.pollEvents().mapNotNull { event ->
            val name = event.context() as? Path ?: return@mapNotNull null
            val fullPath = watchedDir.resolve(name).toFile().canonicalFile
            fullPath to event.kind()
        }

    private suspend fun sendEvent(file: File, kind: WatchEvent.Kind<*>) {
        val event = WatcherEvent(file, kind, watchRoot, configStore)
        sender.send(sessionId, Message2("WATCHER", MessageType.DATA, Json.encodeToString(event)))
    }

    /**
     * Cancelling first stops new sends; closing the service then unblocks take so the loop exits.
     */
    override fun close() {
        scope.cancel()
        watchService.close()
    }
}
