/*
 * Watches directory trees on a background daemon thread and passes changed regular files to a
 * callback. start launches the thread. The thread registers every directory under each root with
 * one WatchService. It then loops taking keys and maps each key back to its directory through
 * pathsByKey to build absolute event paths. Directories created later are registered as they
 * appear. stop interrupts the thread and closes the service, which ends the blocking take; a start
 * after stop ends at once because registration on the closed service throws.
 */
package io.ralraro.openapi.checks

import io.ralraro.core.log.StringLog
import io.ralraro.core.log.consoleLog
import java.io.File
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.Collections
import kotlin.concurrent.thread

class FileWatcher(private val roots: List<String>) {
    private val watchService: WatchService = FileSystems.getDefault().newWatchService()
    /**
     * Synchronized because the watcher thread writes it while stop may clear it from another
     * thread.
     */
    private val pathsByKey: MutableMap<WatchKey, Path> = Collections.synchronizedMap(linkedMapOf())
    private var watchThread: Thread? = null

    fun start(logEvents: Boolean = true, onChange: (Path) -> Unit) {
        watchThread = thread(isDaemon = true) { runWatcher(logEvents, onChange) }
    }

    private fun registerTree(paths: List<Path>) {
        paths.forEach { path ->
            Files.walk(path).use { tree ->
                tree.filter { Files.isDirectory(it) }.forEach(::registerDirectory)
            }
        }
    }

    private fun processEvents(logEvents: Boolean, onChange: (Path) -> Unit) {
        while (true) {
            val key = watchService.take()
            val watchedPath = pathsByKey[key] ?: continue

            key.pollEvents().forEach { event ->
                val kind = event.kind()
                // OVERFLOW carries no file name, so it is dropped and no rescan is done.
                if (kind == StandardWatchEventKinds.OVERFLOW) return@forEach

                val relativePath = event.context() as? Path ?: return@forEach
                val fullPath = watchedPath.resolve(relativePath).toAbsolutePath().normalize()

                if (logEvents) consoleLog(StringLog("Detected $kind for: $relativePath (Full: $fullPath)"))

                // Deletions never reach onChange, because the deleted path is no longer a regular
                // file; modified directories are ignored here too.
                if (Files.isRegularFile(fullPath)) {
                    onChange(fullPath)
                }

                // newly created directories are watched as well
                if (kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(fullPath)) {
                    // Walk errors, such as the new directory being removed before it is walked,
                    // are swallowed so one event cannot end the loop.
                    try {
                        registerTree(listOf(fullPath))
                    } catch (ignored: IOException) {
                    } catch (ignored: UncheckedIOException) {
                    }
                }
            }

            // Without reset the key is not queued again, so that directory would stop reporting.
            key.reset()
        }
    }

    fun stop() {
        watchThread?.interrupt()
        runCatching { watchService.close() }
        watchThread = null
        pathsByKey.clear()
    }

    private fun runWatcher(logEvents: Boolean, onChange: (Path) -> Unit) {
        try {
            // Relative roots resolve against the working directory; a missing root makes
            // Files.walk throw, which is logged below and ends the thread.
            registerTree(roots.map { path -> File(path).toPath().toAbsolutePath().normalize() })
            processEvents(logEvents, onChange)
        } catch (ignored: ClosedWatchServiceException) {
        } catch (ignored: InterruptedException) {
        } catch (e: Exception) {
            consoleLog("Error in file watcher: ${e.message}")
        }
    }

    private fun registerDirectory(path: Path) {
        // Registering an already registered directory returns the same key, so repeats overwrite
        // one entry.
        pathsByKey[
            path.register(
                watchService,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY,
            )
        ] = path
    }
}
