// Stand-in for the missing shared library: io.ralraro.core.utilities.StubServerWatcher (written from its callers).
package io.ralraro.core.utilities

import io.ralraro.core.log.logger
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds.ENTRY_CREATE
import java.nio.file.StandardWatchEventKinds.ENTRY_DELETE
import java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY
import java.nio.file.WatchKey
import java.util.concurrent.TimeUnit

/**
 * Watches the given files and directories (directories with all their sub-directories) and calls
 * back after each burst of changes. [watchForChanges] blocks until the thread is interrupted.
 */
class StubServerWatcher(private val paths: List<String>) {
    fun watchForChanges(restartServer: () -> Unit) {
        val watchService = FileSystems.getDefault().newWatchService()
        watchService.use { service ->
            val watchedFiles = mutableSetOf<Path>()
            val watchedDirectories = mutableSetOf<Path>()
            val keys = mutableMapOf<WatchKey, Path>()

            fun register(directory: Path) {
                if (directory in keys.values) return
                keys[directory.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE)] = directory
            }

            paths.map { File(it).absoluteFile }.forEach { file ->
                when {
                    file.isDirectory -> {
                        watchedDirectories.add(file.toPath())
                        file.walkTopDown().filter { it.isDirectory }.forEach { register(it.toPath()) }
                    }
                    file.parentFile?.isDirectory == true -> {
                        watchedFiles.add(file.toPath())
                        register(file.parentFile.toPath())
                    }
                }
            }

            if (keys.isEmpty()) {
                logger.debug("No existing files or directories to watch among $paths")
            }

            while (true) {
                val key = service.take()
                var relevant = collectChanges(key, keys, watchedFiles, watchedDirectories, ::register)
                // A save often arrives as several events; wait for the burst to settle before restarting.
                while (true) {
                    val next = service.poll(200, TimeUnit.MILLISECONDS) ?: break
                    relevant = collectChanges(next, keys, watchedFiles, watchedDirectories, ::register) || relevant
                }
                if (relevant) {
                    logger.log("Detected a change in the watched files, restarting...")
                    restartServer()
                }
            }
        }
    }

    private fun collectChanges(
        key: WatchKey,
        keys: MutableMap<WatchKey, Path>,
        watchedFiles: Set<Path>,
        watchedDirectories: Set<Path>,
        register: (Path) -> Unit,
    ): Boolean {
        val directory = keys[key]
        var relevant = false
        for (event in key.pollEvents()) {
            val name = event.context() as? Path ?: continue
            val changed = directory?.resolve(name) ?: continue
            val underWatchedDirectory = watchedDirectories.any { changed.startsWith(it) }
            if (changed in watchedFiles || underWatchedDirectory) relevant = true
            if (underWatchedDirectory && event.kind() == ENTRY_CREATE && changed.toFile().isDirectory) register(changed)
        }
        if (!key.reset()) keys.remove(key)
        return relevant
    }
}
