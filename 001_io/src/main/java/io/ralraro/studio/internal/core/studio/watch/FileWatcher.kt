/*
 * Keeps a graph of which local files reference which others, built by parsing each file into a
 * JSONObjectValue and collecting its references, and answers which paths a file change affects.
 * Every read and write of the graph runs inside one coroutine that drains an unlimited command
 * channel, so commands take effect one at a time in the order they were sent. Callers either fire
 * events through submit, or send a command carrying a CompletableDeferred and suspend until the
 * loop completes it with a result or an exception. Paths are canonicalized on the caller's side
 * before any command is queued.
 */
package io.ralraro.studio.internal.core.studio.watch

import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import java.io.File
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Tracks the local external-reference graph between files and finds the files affected by a change.
 * Single-threaded internal command loop owns state and serializes queries/commands.
 */
class FileWatcher(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    private val fileStore: DependencyGraph = DependencyGraph(),
    private val extractor: ExternalRefCollector = ExternalRefCollector(),
    private val mode: CacheLocation = CacheLocation.local,
    private val workingDir: Path? = null,
) : AutoCloseable {
    /**
     * With unlimited capacity, send never suspends for space and trySend only fails once the
     * channel is closed.
     */
    private val commands = Channel<Command>(Channel.UNLIMITED)

    init {
        scope.launch {
            for (command in commands) {
                // A failure while handling one command is caught here, so the loop keeps serving
                // later commands.
                runCatching {
                    when (command) {
                        is Command.Change -> apply(command.change)
                        is Command.Query -> command.result.complete(affectedPaths(command.change))
                        is Command.Register -> {
                            // The path gets an empty entry first so it is known to the store
                            // before its references are read; forceRescan makes propagate walk
                            // into dependencies the store already knows, not only new ones.
                            fileStore.updateDependencies(command.path, emptySet())
                            propagate(command.path, mutableSetOf(), forceRescan = true)
                            command.result.complete(Unit)
                        }
                        is Command.Rename -> {
                            // The store entry is moved before the rescan, so propagate updates the
                            // entry under the new name.
                            fileStore.renamePath(command.oldPath, command.newPath)
                            propagate(command.newPath, mutableSetOf(), forceRescan = true)
                            command.result.complete(Unit)
                        }
                    }
                }.onFailure { throwable ->
                    when (command) {
                        is Command.Change -> Unit
                        is Command.Query -> command.result.completeExceptionally(throwable)
                        is Command.Register -> command.result.completeExceptionally(throwable)
                        is Command.Rename -> command.result.completeExceptionally(throwable)
                    }
                }
            }
        }
    }

    /**
     * Fire-and-forget: the trySend result is ignored, so after close an event is dropped silently,
     * and a failure while applying it is never reported.
     */
    fun submit(event: FileEvent) {
        commands.trySend(Command.Change(event))
    }

    suspend fun registerPath(path: Path) {
        // Canonicalizing here means a hosted-mode path outside the working directory throws in the
        // caller before anything is queued.
        val command = Command.Register(path.canonicalPath(), CompletableDeferred())
        commands.send(command)
        command.result.await()
    }

    suspend fun renamePath(oldPath: Path, newPath: Path) {
        val command = Command.Rename(oldPath.canonicalPath(), newPath.canonicalPath(), CompletableDeferred())
        commands.send(command)
        command.result.await()
    }

    suspend fun getDependents(path: Path): List<Path> {
        // Wrapping the path in a Refresh makes the query answer with findDependents for that path.
        val change = FileEvent.Refresh(path.canonicalPath())
        return queryDependents(change)
    }

    suspend fun queryDependents(change: FileEvent): List<Path> {
        val command = Command.Query(change.canonical(), CompletableDeferred())
        commands.send(command)
        return command.result.await()
    }

    private fun FileEvent.canonical(): FileEvent = when (this) {
        is FileEvent.Refresh -> copy(path = path.canonicalPath())
        is FileEvent.DeleteFile -> copy(path = path.canonicalPath())
        is FileEvent.DeleteDirectory -> copy(path = path.canonicalPath())
        is FileEvent.DeleteUnknown -> copy(path = path.canonicalPath())
    }

    /**
     * Maps watch-event kind names to events. For example, ENTRY_MODIFY on a directory gives null,
     * and ENTRY_DELETE with isDirectory unknown gives DeleteUnknown.
     */
    fun fromEvent(path: Path, kind: String, isDirectory: Boolean? = null): FileEvent? {
        val canonical = path.canonicalPath()
        return when (kind) {
            "ENTRY_CREATE", "ENTRY_MODIFY" -> when (isDirectory) {
                true -> null
                else -> FileEvent.Refresh(canonical)
            }
            "ENTRY_DELETE" -> when (isDirectory) {
                true -> FileEvent.DeleteDirectory(canonical)
                false -> FileEvent.DeleteFile(canonical)
                null -> FileEvent.DeleteUnknown(canonical)
            }
            else -> null
        }
    }

    private fun apply(change: FileEvent) {
        when (change) {
            is FileEvent.DeleteUnknown -> deleteUnknown(change.path)
            is FileEvent.DeleteFile -> fileStore.clearDependencies(change.path)
            is FileEvent.DeleteDirectory -> fileStore.removeTree(change.path)
            is FileEvent.Refresh -> {
                // A refresh of a path the store does not hold is ignored; without forceRescan,
                // propagate follows only dependencies that are new to the store.
                if (fileStore.contains(change.path)) propagate(change.path, mutableSetOf(), forceRescan = false)
            }
        }
    }

    private fun deleteUnknown(path: Path) {
        // A path that is not itself in the store but has stored paths beneath it is treated as a
        // deleted directory.
        if (fileStore.containsWithin(path) && !fileStore.contains(path)) fileStore.removeTree(path)
        else fileStore.clearDependencies(path)
    }

    /**
     * The DeleteUnknown branch makes the same directory-or-file choice as deleteUnknown, so a
     * query picks the same case that apply would.
     */
    private fun affectedPaths(change: FileEvent): List<Path> = when (change) {
        is FileEvent.Refresh -> fileStore.findDependents(change.path)
        is FileEvent.DeleteDirectory -> fileStore.collectUnder(change.path)
        is FileEvent.DeleteFile -> fileStore.findDependents(change.path)
        is FileEvent.DeleteUnknown ->
            if (fileStore.containsWithin(change.path) && !fileStore.contains(change.path)) fileStore.collectUnder(change.path)
            else fileStore.findDependents(change.path)
    }

    private fun propagate(path: Path, visited: MutableSet<Path>, forceRescan: Boolean) {
        // The visited set ends recursion on cycles: with a referencing b and b referencing a, the
        // second visit to a returns at once.
        if (!visited.add(path)) return

        when (val state = loadState(path)) {
            is LoadState.Loaded -> {
                val dependencies = extractor.collectRefs(state.document)
                    .mapNotNull { it.resolveReference(path) }
                    .toSet()

                fileStore.updateDependencies(path, dependencies)

                dependencies.forEach { dependency ->
                    val isNewDependency = !fileStore.contains(dependency)
                    if (isNewDependency) fileStore.updateDependencies(dependency, emptySet())
                    // Example without forceRescan: if a newly references b and c, and only c is
                    // already stored, then b is added and scanned while c is skipped.
                    if (!forceRescan && !isNewDependency) return@forEach
                    propagate(dependency, visited, forceRescan)
                }
            }
            // A file that is gone or cannot be parsed keeps no outgoing dependencies.
            LoadState.Invalid, LoadState.Missing -> fileStore.clearDependencies(path)
        }
    }

    private fun loadState(path: Path): LoadState {
        val file = path.toFile()
        if (!file.isFile) return LoadState.Missing
        // Any parse error, including a root that is not an object and fails the cast, yields
        // Invalid instead of throwing.
        return runCatching { LoadState.Loaded(readValue(file) as JSONObjectValue) }.getOrElse { LoadState.Invalid }
    }

    private fun String.resolveReference(base: Path): Path? {
        val decoded = runCatching {
            // A plus sign is escaped before decoding so it stays literal: "a+b.json" stays
            // "a+b.json", while "a%20b.json" becomes "a b.json".
            URLDecoder.decode(replace("+", "%2B"), StandardCharsets.UTF_8)
        }.getOrNull() ?: return null
        // References that start with a scheme are skipped and never become graph edges.
        if (decoded.isUrl()) return null
        val path = runCatching { Path.of(decoded) }.getOrNull() ?: return null
        // A relative reference resolves against the referring file's folder, so "../b.json" from
        // /p/q/a.json becomes /p/b.json after canonicalization.
        val resolved = if (path.isAbsolute) path else base.parent.resolve(path)
        return runCatching { resolved.canonicalPath() }.getOrNull()
    }

    /**
     * "http:" counts as a scheme, but a drive prefix such as "C:/" or "C:\" does not.
     */
    private fun String.isUrl(): Boolean =
        Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(this) &&
            !Regex("^[a-zA-Z]:[/\\\\]").containsMatchIn(this)

    private fun Path.canonicalPath(): Path {
        // canonicalFile removes "." and "..", and also works for paths that no longer exist, such
        // as those in delete events.
        val canonical = File(toString()).canonicalFile.toPath()
        // startsWith compares whole path elements, so /workdir2 is not treated as being inside
        // /workdir.
        if (mode == CacheLocation.hosted && workingDir != null && !canonical.startsWith(workingDir)) {
            throw IllegalArgumentException("Path $this is outside working directory.")
        }
        return canonical
    }

    override fun close() {
        commands.close()
        // Cancelling the scope stops the loop, and also anything else launched in the same scope.
        scope.cancel()
        // Commands still queued when the loop stops are failed so their awaiting callers return.
        generateSequence { commands.tryReceive().getOrNull() }.forEach { command ->
            val closed = IllegalStateException("FileWatcher is closed.")
            when (command) {
                is Command.Change -> Unit
                is Command.Query -> command.result.completeExceptionally(closed)
                is Command.Register -> command.result.completeExceptionally(closed)
                is Command.Rename -> command.result.completeExceptionally(closed)
            }
        }
    }

    /**
     * Every command except Change carries a deferred that the loop or close must complete, or its
     * caller stays suspended.
     */
    private sealed interface Command {
        data class Change(val change: FileEvent) : Command
        data class Query(val change: FileEvent, val result: CompletableDeferred<List<Path>>) : Command
        data class Register(val path: Path, val result: CompletableDeferred<Unit>) : Command
        data class Rename(val oldPath: Path, val newPath: Path, val result: CompletableDeferred<Unit>) : Command
    }
}
