/*
 * Checks two behaviours of FileWatcher2. A failure to register one directory must not stop events
 * for the rest of the workspace. Unwatching the last watched file of a directory must stop events
 * from it until a file there is watched again. Each test collects the data of every event the
 * EventPublisher emits into a thread-safe list from a coroutine on the default dispatcher. It then
 * polls that list for up to 15 seconds for an event naming a file, because the watcher reports
 * changes asynchronously.
 */
package io.ralraro.studio

import io.ralraro.studio.internal.core.studio.events.DirectoryWatcher
import io.ralraro.studio.internal.core.studio.events.EventPublisher
import io.ralraro.studio.internal.core.studio.events.FileWatcher
import io.ralraro.studio.internal.core.studio.events.FileWatcher2
import io.ralraro.studio.internal.core.studio.util.ProcEventLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.nio.file.WatchEvent
import java.util.concurrent.CopyOnWriteArrayList

/** The workspace watcher keeps sending file events after one event could not be handled, and stops those of a directory it no longer needs. */
class FileWatcher2Test {
    @TempDir
    lateinit var workspace: File

    @Test
    fun `a directory that vanishes before it is watched does not stop later file events`() {
        // Canonical form so the paths the watcher builds under it compare equal to vanishing, as
        // Path equality compares the path text.
        val root = workspace.canonicalFile
        val vanishing = File(root, "a").toPath()
        val directories = DirectoryWatcher()
        // The directory is removed right before it is registered, as when it is deleted just after it appears.
        val handler = object : FileWatcher by directories {
            override fun watch(path: Path, vararg kinds: WatchEvent.Kind<*>) {
                if (path == vanishing) path.toFile().delete()
                directories.watch(path, *kinds)
            }
        }
        val publisher = EventPublisher(ProcEventLog())
        val sent = CopyOnWriteArrayList<String>()
        val collector = CoroutineScope(Dispatchers.Default)
        // UNDISPATCHED runs the launch body at once up to its first suspension, so collection has
        // begun before any event is published.
        collector.launch(start = CoroutineStart.UNDISPATCHED) { publisher.events.collect { sent.add(it.value.data) } }
        try {
            FileWatcher2(publisher, "s1", rootPath = root.path, pathHandler = handler).use { watcher ->
                watcher.watchDirectory(File(root, "a/b"))
                File(root, "a").mkdir()
                // A file in the root, created after the failure, must still be reported.
                File(root, "c.txt").writeText("c")

                val deadline = System.currentTimeMillis() + 15_000
                while (sent.none { it.contains("c.txt") } && System.currentTimeMillis() < deadline) Thread.sleep(100)
                assertTrue(sent.any { it.contains("c.txt") }, "$sent")
            }
        } finally {
            // Cancelled in finally so the collecting coroutine ends even when an assertion fails.
            collector.cancel()
        }
    }

    @Test
    fun `unwatching the last file of a directory stops its events until a file there is watched again`() {
        val root = workspace.canonicalFile
        val specs = File(root, "specs").apply { mkdir() }
        val spec = File(specs, "a.yaml").apply { writeText("a") }
        val publisher = EventPublisher(ProcEventLog())
        val sent = CopyOnWriteArrayList<String>()
        val collector = CoroutineScope(Dispatchers.Default)
        collector.launch(start = CoroutineStart.UNDISPATCHED) { publisher.events.collect { sent.add(it.value.data) } }
        fun awaitEvent(name: String) {
            val deadline = System.currentTimeMillis() + 15_000
            while (sent.none { it.contains(name) } && System.currentTimeMillis() < deadline) Thread.sleep(100)
            assertTrue(sent.any { it.contains(name) }, "$sent")
        }
        try {
            FileWatcher2(publisher, "s1", rootPath = root.path).use { watcher ->
                watcher.watchFiles(listOf(spec))
                File(specs, "b.txt").writeText("b")
                awaitEvent("b.txt")

                // spec is the only watched file in specs, so unwatching it leaves that directory
                // unwatched.
                watcher.unwatch(spec)
                File(specs, "c.txt").writeText("c")
                // The root stays watched, so its event shows that the earlier one had its turn.
                File(root, "d.txt").writeText("d")
                awaitEvent("d.txt")
                // A further pause after d.txt arrives gives a late c.txt event time to appear
                // before the test asserts it never came.
                Thread.sleep(300)
                assertTrue(sent.none { it.contains("c.txt") }, "$sent")

                // Watching the file again restores events from specs.
                watcher.watchFiles(listOf(spec))
                File(specs, "e.txt").writeText("e")
                awaitEvent("e.txt")
            }
        } finally {
            collector.cancel()
        }
    }
}
