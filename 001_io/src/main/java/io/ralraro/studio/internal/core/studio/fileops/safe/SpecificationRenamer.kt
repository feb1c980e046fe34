/*
 * Carries out a prepared specification rename against a workspace root and undoes whatever it
 * already did if any step fails. The caller's plan must match the confirmed plan, or nothing is
 * touched and the result is STALE. Otherwise the steps run in a fixed order: validation, path
 * moves, BEFORE_DOCUMENTS physical mutations, document content updates, then AFTER_DOCUMENTS
 * physical mutations. Each step that succeeds adds an entry to an immutable journal, which a
 * RenameRollbackException carries upward when a step fails. Rollback replays the journal newest
 * first and reports any changes still on disk as a partial or incomplete result.
 */
package io.ralraro.studio.internal.core.studio.fileops.safe

import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.dto.RenameExecutionError
import io.ralraro.studio.internal.core.studio.dto.RenameFileUpdate
import io.ralraro.studio.internal.core.studio.dto.RenamePathChange
import io.ralraro.studio.internal.core.studio.dto.RenamePathKind
import io.ralraro.studio.internal.core.studio.dto.SpecificationRenameResult
import io.ralraro.studio.internal.core.studio.dto.SpecificationRenameStatus
import io.ralraro.studio.internal.core.studio.prepared.rename.DocumentEdit
import io.ralraro.studio.internal.core.studio.prepared.rename.FileMutation
import io.ralraro.studio.internal.core.studio.prepared.rename.MutationPhase
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedTextEdit
import io.ralraro.studio.internal.core.studio.prepared.rename.PreparedSpecificationRename
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Runs one confirmed rename through execute; in hosted mode every resolved path must also stay
 * inside the workspace root.
 */
class SpecificationRenamer(
    private val fileOperations: SafeFileOps = SafeFileOps(),
    private val mode: CacheLocation = CacheLocation.local
) {
    /**
     * Uses the same fileOperations instance, so physical mutations and their undo go through the
     * same file primitives as moves and writes.
     */
    private val physicalMutator = UndoJournal(fileOperations)

    fun execute(
        path: Path,
        plan: PreparedSpecificationRename,
        confirmed: PreparedSpecificationRename?
    ): SpecificationRenameResult {
        // Any difference between the caller's plan and the confirmed plan, or a missing
        // confirmation, stops here before the root is resolved or any file is read.
        if (confirmed == null || !isSamePlan(plan, confirmed)) {
            return SpecificationRenameResult(
                status = SpecificationRenameStatus.STALE,
                message = "Rename confirmation is stale, workspace changed before execution."
            )
        }

        // The root is canonicalized once so that containment checks and display paths share one
        // base.
        val root = path.toFile().canonicalFile.toPath()
        // This empty journal is the rollback state for failures outside a step's own handler, such
        // as validation errors, where nothing has changed yet.
        val journal = ExecutionState()
        return try {
            validate(root = root, prepared = confirmed)
            var state = applyMoves(
                root = root,
                journal = journal,
                changes = confirmed.plan.pathChanges
            )
            state = applyPhysicalMutations(
                root = root,
                mutations = mutationsOfPhase(confirmed, MutationPhase.BEFORE_DOCUMENTS),
                journal = state
            )
            // Updates run after the moves, so an update may name a file by its destination path.
            state = applyFileUpdates(
                root = root,
                journal = state,
                prepared = confirmed
            )
            applyPhysicalMutations(
                root = root,
                mutations = mutationsOfPhase(confirmed, MutationPhase.AFTER_DOCUMENTS),
                journal = state
            )

            SpecificationRenameResult(
                status = SpecificationRenameStatus.SUCCEEDED,
                updatedFiles = confirmed.plan.fileUpdates.map { it.path },
                pathMappings = confirmed.plan.pathChanges
            )
        } catch (failure: RenameRollbackException) {
            // The exception carries the journal as it stood after the last step that succeeded, so
            // only applied changes are undone.
            rollback(root = root, error = failure.failure, journal = failure.state)
        } catch (failure: Exception) {
            rollback(root = root, error = failure, journal = journal)
        }
    }

    private fun validate(root: Path, prepared: PreparedSpecificationRename) {
        // Maps each move destination back to its source so that a file update naming a destination
        // can be checked before the move has happened.
        val sourceByDestination = prepared.plan.pathChanges.associate { it.destinationPath to it.sourcePath }
        prepared.plan.pathChanges.forEach { change ->
            val sourcePath = resolvePath(root, change.sourcePath)
            val destinationPath = resolvePath(root, change.destinationPath)
            // The source must still be the kind the plan recorded; a file that was replaced by a
            // directory since planning fails here.
            if (!when (change.kind) {
                    RenamePathKind.FILE -> Files.isRegularFile(sourcePath)
                    RenamePathKind.DIRECTORY -> Files.isDirectory(sourcePath)
                }
            ) {
                throw IllegalArgumentException("Source ${change.sourcePath} no longer has expected kind.")
            }
            if (!Files.exists(sourcePath)) {
                throw IllegalArgumentException("Source ${change.sourcePath} no longer exists.")
            }
            // Whether the destination is acceptable is left to isSafeTarget; a rejection is
            // reported as an existing destination.
            if (!fileOperations.isSafeTarget(sourcePath, destinationPath)) {
                throw IllegalArgumentException("Destination ${change.destinationPath} already exists.")
            }
        }
        prepared.plan.fileUpdates.forEach { update ->
            val absolute = resolvePath(root, update.path)
            val old = sourceByDestination[update.path]?.let { resolvePath(root, it) }
            if (!prepared.mutations.containsKey(update.path)) {
                throw IllegalArgumentException("File update ${update.path} has no mutation.")
            }
            // Either the update path or, when that path is a move destination, its current source
            // must be a regular file.
            if (!Files.isRegularFile(absolute) && old?.let { Files.isRegularFile(it) } != true) {
                throw IllegalArgumentException("File update target ${update.path} does not exist.")
            }
        }
        // Each planned DeleteFile is passed to readVerified before anything changes, so a failed
        // check there stops the run with an empty journal.
        prepared.physicalMutations.forEach { mutation ->
            (mutation.mutation as? FileMutation.DeleteFile)?.let { delete ->
                physicalMutator.readVerified(resolvePath(root, delete.path.toString()), delete)
            }
        }
    }

    private fun applyMoves(root: Path, journal: ExecutionState, changes: List<RenamePathChange>): ExecutionState {
        var state = journal
        changes.forEach { change ->
            val snapshot = state
            val source = resolvePath(root, change.sourcePath)
            val target = resolvePath(root, change.destinationPath)
            try {
                fileOperations.moveFile(source, target)
                state = snapshot.append(RenameJournalEntry.Move(
                    source = source,
                    destination = target,
                    change = change
                ))
            } catch (failure: Exception) {
                // On failure, earlier moves in this loop are rolled back together with any earlier
                // steps.
                throw RenameRollbackException(failure, snapshot)
            }
        }
        return state
    }

    private fun applyFileUpdates(
        root: Path,
        journal: ExecutionState,
        prepared: PreparedSpecificationRename
    ): ExecutionState {
        var state = journal
        prepared.plan.fileUpdates.forEach { update ->
            val snapshot = state
            val path = resolvePath(root, update.path)
            // A missing file becomes a FileOperationException, which rollback reports as STALE
            // rather than FAILED.
            val current = try {
                Files.readString(path, StandardCharsets.UTF_8)
            } catch (failure: NoSuchFileException) {
                throw RenameRollbackException(
                    FileOperationException("File update ${update.path} is stale; source file no longer exists.", failure),
                    snapshot
                )
            } catch (failure: Exception) {
                throw RenameRollbackException(failure, snapshot)
            }
            try {
                val mutation = prepared.mutations.getValue(update.path)
                // Edits are applied before the fingerprint check, so an expected-text mismatch in
                // applyTextEdits fails with IllegalArgumentException and is reported as FAILED,
                // not STALE.
                val content = applyTextEdits(current, mutation)
                val expectedFingerprint = (mutation as? DocumentEdit.ReplaceContent)
                    ?.expectedSourceFingerprint
                // Only ReplaceContent carries a fingerprint; the hash of the text read now must
                // equal the planned one, or the update counts as stale.
                if (expectedFingerprint != null && sha256Hex(current) != expectedFingerprint) {
                    throw FileOperationException(
                        "File update ${update.path} is stale; source content changed after planning."
                    )
                }
                fileOperations.writeText(path, content)
                // The original text is journaled only after the write succeeds, so rollback can
                // restore it exactly.
                state = snapshot.append(RenameJournalEntry.Content(
                    path = path,
                    original = current
                ))
            } catch (failure: Exception) {
                // A failure after the read may or may not have changed the file, so the original
                // is journaled only when recordContentIfChanged finds a reason to restore it.
                throw RenameRollbackException(
                    failure = failure,
                    state = recordContentIfChanged(snapshot, path, current, failure)
                )
            }
        }
        return state
    }

    private fun applyPhysicalMutations(
        root: Path,
        mutations: List<PlannedPhysicalMutation>,
        journal: ExecutionState
    ): ExecutionState {
        var state = journal
        mutations.forEach { planned ->
            val snapshot = state
            val absolutePath = resolvePath(root, planned.mutation.path.toString())
            try {
                // prepare performs the mutation and returns the UndoAction that rollback later
                // passes back to physicalMutator.
                state = snapshot.append(RenameJournalEntry.Physical(
                    mutation = physicalMutator.prepare(
                        path = absolutePath,
                        mutation = planned.mutation
                    )
                ))
            } catch (failure: Exception) {
                throw RenameRollbackException(failure, snapshot)
            }
        }
        return state
    }

    /**
     * Journals the original text when a BackupCleanupException was thrown or the file no longer
     * matches it, so rollback rewrites only files that may have changed.
     */
    private fun recordContentIfChanged(
        journal: ExecutionState,
        path: Path,
        original: String,
        failure: Exception
    ): ExecutionState =
        if (failure is BackupCleanupException || contentDiffers(path, original)) {
            journal.append(RenameJournalEntry.Content(path, original))
        } else {
            journal
        }

    /**
     * A missing file, or any read error, counts as different, which leans toward restoring or
     * reporting the file.
     */
    private fun contentDiffers(path: Path, expected: String): Boolean =
        runCatching {
            !Files.exists(path) || Files.readString(path, StandardCharsets.UTF_8) != expected
        }.getOrDefault(true)

    private fun applyTextEdits(
        content: String,
        mutation: DocumentEdit
    ): String {
        // Whole-content replacement ignores the current text; its staleness is checked by
        // fingerprint in applyFileUpdates.
        if (mutation is DocumentEdit.ReplaceContent) {
            return mutation.content
        }
        // Any mutation that is not ReplaceContent is assumed to be ApplyTextEdits; edits are
        // sorted by start offset so the later checks can compare neighbours.
        val edits = (mutation as DocumentEdit.ApplyTextEdits).edits
            .sortedWith(compareBy(PlannedTextEdit::startOffset))
        if (edits.any { it.startOffset < 0 || it.endOffsetExclusive < it.startOffset }) {
            throw IllegalArgumentException("Text edit offsets are invalid.")
        }
        // Adjacent edits may touch, so an end offset equal to the next start is allowed, but any
        // shared character is rejected.
        if (edits.zipWithNext().any { (left, right) -> left.endOffsetExclusive > right.startOffset }) {
            throw IllegalArgumentException("Text edits overlap.")
        }

        var updated = content
        // Applying from the last edit to the first keeps every earlier offset valid. For example,
        // with "abcdef", [4,5) "e"→"YY" gives "abcdYYf", then [1,3) "bc"→"X" gives "aXdYYf".
        edits.asReversed().forEach { edit ->
            if (edit.endOffsetExclusive > updated.length) {
                throw IllegalArgumentException("Text edit offsets are invalid.")
            }
            val currentText = updated.substring(edit.startOffset, edit.endOffsetExclusive)
            if (currentText != edit.expectedText) {
                throw IllegalArgumentException("Text edit expected value no longer matches.")
            }
            updated = updated.replaceRange(
                edit.startOffset,
                edit.endOffsetExclusive,
                edit.replacementText
            )
        }
        return updated
    }

    /**
     * Undoes every journaled step, collects each undo that throws, and picks the status:
     * incomplete rollback takes precedence, then FileOperationException as STALE, otherwise
     * FAILED.
     */
    private fun rollback(
        root: Path,
        error: Exception,
        journal: ExecutionState
    ): SpecificationRenameResult {
        val failures = mutableListOf<RenameExecutionError>()
        // The journal is newest first, so the last document write is undone before earlier
        // physical mutations and the moves.
        journal.journal.forEach { entry ->
            try {
                when (entry) {
                    is RenameJournalEntry.Content -> fileOperations.writeText(entry.path, entry.original)
                    is RenameJournalEntry.Move -> fileOperations.rollbackMove(
                        source = entry.source,
                        target = entry.destination
                    )

                    is RenameJournalEntry.Physical -> physicalMutator.rollback(entry.mutation)
                }
            } catch (failure: Throwable) {
                // A CaseRenameFailedException names its own path; otherwise the error is reported
                // against the entry's target.
                val targetPath = (failure as? CaseRenameFailedException)?.path ?: entry.targetPath
                failures.add(
                    RenameExecutionError(
                        path = relativeDisplayPath(root, targetPath),
                        message = messageOr(failure, "Rollback failed.")
                    )
                )
            }
        }
        // A CaseRenameFailedException as the original error is also listed as a rollback error,
        // which marks the result incomplete.
        if (error is CaseRenameFailedException) {
            failures.add(RenameExecutionError(relativeDisplayPath(root, error.path), messageOr(error)))
        }
        // Residuals are checked against the disk after the undo attempts, oldest entry first, so
        // what is still changed is reported in the order it was applied.
        val residual = residualChanges(root = root, entries = journal.journal.asReversed())
        val incomplete = failures.isNotEmpty() || residual.hasResidual
        val status = when {
            incomplete -> SpecificationRenameStatus.FAILED_ROLLBACK_INCOMPLETE
            error is FileOperationException -> SpecificationRenameStatus.STALE
            else -> SpecificationRenameStatus.FAILED
        }
        return SpecificationRenameResult(
            status = status,
            message = messageOr(error),
            manualRecoveryRequired = incomplete,
            updatedFiles = (residual.updates + residual.physicalMutations).distinct(),
            pathMappings = residual.moves,
            rollbackErrors = failures
        )
    }

    /**
     * Moves that hasConflictingName still flags, documents whose text differs from their original,
     * and physical entries selected by isUnchanged are reported as left behind, all as
     * root-relative display paths.
     */
    private fun residualChanges(
        root: Path,
        entries: List<RenameJournalEntry>
    ): ResidualChanges = ResidualChanges(
        moves = entries.filterIsInstance<RenameJournalEntry.Move>()
            .filter { fileOperations.hasConflictingName(it.source, it.destination) }
            .map { move ->
                move.change.copy(
                    sourcePath = relativeDisplayPath(root, move.source),
                    destinationPath = relativeDisplayPath(root, move.destination)
                )
            },
        updates = entries.filterIsInstance<RenameJournalEntry.Content>()
            .filter { contentDiffers(it.path, it.original) }
            .map { relativeDisplayPath(root, it.path) },
        physicalMutations = entries.filterIsInstance<RenameJournalEntry.Physical>()
            .filter { physicalMutator.isUnchanged(it.mutation) }
            .map { relativeDisplayPath(root, it.targetPath) }
    )

    /**
     * List comparisons are order-sensitive, so the same changes listed in a different order count
     * as a different plan.
     */
    private fun isSamePlan(left: PreparedSpecificationRename, right: PreparedSpecificationRename): Boolean =
        left.plan.executable == right.plan.executable &&
            left.plan.sourcePath == right.plan.sourcePath &&
            left.plan.destinationPath == right.plan.destinationPath &&
            left.plan.pathChanges.map(::changeFingerprint) == right.plan.pathChanges.map(::changeFingerprint) &&
            left.plan.fileUpdates.map(::updateFingerprint) == right.plan.fileUpdates.map(::updateFingerprint) &&
            left.mutations == right.mutations &&
            left.physicalMutations == right.physicalMutations

    private fun mutationsOfPhase(
        prepared: PreparedSpecificationRename,
        phase: MutationPhase
    ): List<PlannedPhysicalMutation> = prepared.physicalMutations.filter { it.phase == phase }

    /**
     * Only these fields of a path change, and the three fields of a file update below, take part
     * in the plan comparison.
     */
    private fun changeFingerprint(change: RenamePathChange) =
        listOf(change.sourcePath, change.destinationPath, change.kind, change.reason)

    private fun updateFingerprint(update: RenameFileUpdate) =
        listOf(update.path, update.reason, update.changes)

    /**
     * Each journal entry knows how to be undone, and targetPath is the path used when an undo
     * error or residual is reported.
     */
    private sealed interface RenameJournalEntry {
        val targetPath: Path

        data class Move(
            val source: Path,
            val destination: Path,
            val change: RenamePathChange
        ) : RenameJournalEntry {
            override val targetPath: Path = destination
        }

        data class Content(
            val path: Path,
            val original: String
        ) : RenameJournalEntry {
            override val targetPath: Path = path
        }

        data class Physical(val mutation: UndoAction) : RenameJournalEntry {
            override val targetPath: Path
                get() = mutation.path
        }
    }

    /**
     * Wraps the real failure with the journal snapshot from just before the failed step, so
     * execute can roll back exactly what was applied.
     */
    private class RenameRollbackException(
        val failure: Exception,
        val state: ExecutionState
    ) : RuntimeException(failure)

    /**
     * Immutable, so each step can keep its pre-step snapshot while building the next state.
     */
    private data class ExecutionState(
        val journal: List<RenameJournalEntry> = emptyList()
    ) {
        // Newest entry first, so rollback undoes steps in reverse order.
        fun append(entry: RenameJournalEntry) = copy(journal = listOf(entry) + journal)
    }

    private data class ResidualChanges(
        val moves: List<RenamePathChange>,
        val updates: List<String>,
        val physicalMutations: List<String>
    ) {
        /**
         * Any non-empty list means the workspace is not back to its starting state and needs
         * manual recovery.
         */
        val hasResidual: Boolean = moves.isNotEmpty() || updates.isNotEmpty() || physicalMutations.isNotEmpty()
    }

    /**
     * Accepts only absolute paths, and returns the normalized path rather than its canonical form,
     * so later file operations act on the path as written.
     */
    private fun resolvePath(base: Path, raw: String): Path {
        val rawPath = Path.of(raw)
        require(rawPath.isAbsolute) { "Canonical path is required." }
        val normalized = rawPath.toAbsolutePath().normalize()
        val canonicalBase = base.toFile().canonicalFile.toPath()
        val canonical = canonicalizeExistingPrefix(normalized)
        // The containment check runs only in hosted mode. For example, with root /w,
        // /w/a/../../etc normalizes to /etc and is rejected.
        require(mode != CacheLocation.hosted || canonical.startsWith(canonicalBase)) {
            "Path escapes working directory."
        }
        return normalized
    }

    /**
     * Resolves links in the longest existing ancestor and appends the missing tail unchanged. For
     * example, with only /w present, /w/new/x.md yields realpath(/w)/new/x.md.
     */
    private fun canonicalizeExistingPrefix(path: Path): Path {
        var existing = path
        val missingParts = mutableListOf<Path>()
        // NOFOLLOW_LINKS makes a symbolic link count as existing even when its target does not
        // exist.
        while (!Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            missingParts.add(existing.fileName ?: throw IllegalArgumentException("Path has no existing ancestor."))
            existing = existing.parent ?: throw IllegalArgumentException("Path has no existing ancestor.")
        }
        // Reaching the filesystem root without finding an existing ancestor throws; the parts are
        // appended back in their original order.
        var canonical = existing.toRealPath()
        missingParts.asReversed().forEach { canonical = canonical.resolve(it) }
        return canonical.normalize()
    }

    /**
     * Produces forward-slash paths relative to the root, such as docs/a.md for /w/docs/a.md under
     * /w.
     */
    private fun relativeDisplayPath(base: Path, target: Path): String {
        val absoluteTarget = target.toFile().canonicalFile.toPath()
        // If relativize throws, for example for paths on different roots, the absolute canonical
        // path is shown instead.
        return runCatching {
            base.relativize(absoluteTarget).toString()
        }.getOrElse { absoluteTarget.toString() }.replace('\\', '/')
    }

    /**
     * Exceptions without a message fall back to a fixed text, so every reported error has a
     * message.
     */
    private fun messageOr(error: Throwable, fallback: String = "Specification rename failed."): String =
        error.message ?: fallback

    /**
     * Gives 64 lowercase hex characters for the UTF-8 bytes of the text, two per byte, in the same
     * form as expectedSourceFingerprint.
     */
    private fun sha256Hex(content: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(content.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
}
