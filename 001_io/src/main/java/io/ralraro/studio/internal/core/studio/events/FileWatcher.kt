/*
 * Declares a closeable watcher that subscribes paths to chosen event kinds and returns collected
 * records when polled.
 */
package io.ralraro.studio.internal.core.studio.events

import java.nio.file.Path
import java.nio.file.WatchEvent

interface FileWatcher : AutoCloseable {
    fun watch(path: Path, vararg kinds: WatchEvent.Kind<*>)

    fun getWatchedPath(): Path?

    fun pollEvents(path: Path): List<WatchRecord>

    fun isWatching(path: Path): Boolean

    fun unwatch(path: Path)
}
