/*
 * Builds a rename plan for a specification. Path contributors supply path changes, which are
 * normalized and merged with the selected file's own move. A resolver over those moves is then
 * passed to item contributors, which supply file content updates. Updates are normalized, sorted
 * and deduplicated, and whole-content replacements get a SHA-256 fingerprint of the current source
 * text. Findings from both contributor groups, plus conflicts detected over the final changes,
 * decide whether the plan is executable. The result pairs the plan with a map from each update's
 * path to its mutation.
 */
package io.ralraro.studio.internal.core.studio.rename

import io.ralraro.studio.internal.core.studio.dto.PlannedContentChange
import io.ralraro.studio.internal.core.studio.dto.RenameFinding
import io.ralraro.studio.internal.core.studio.dto.RenameFindingSeverity
import io.ralraro.studio.internal.core.studio.dto.RenamePathChange
import io.ralraro.studio.internal.core.studio.dto.RenamePathKind
import io.ralraro.studio.internal.core.studio.dto.RenameReason
import io.ralraro.studio.internal.core.studio.dto.SpecificationRenamePlan
import io.ralraro.studio.internal.core.studio.prepared.rename.DocumentEdit.ApplyTextEdits
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedTextEdit
import io.ralraro.studio.internal.core.studio.prepared.rename.PreparedFileUpdate
import io.ralraro.studio.internal.core.studio.prepared.rename.PreparedSpecificationRename
import io.ralraro.studio.internal.core.studio.prepared.rename.RenameContext
import io.ralraro.studio.internal.core.studio.prepared.rename.RenamePathResolver
import io.ralraro.studio.internal.core.studio.prepared.rename.DocumentEdit.ReplaceContent
import io.ralraro.studio.internal.core.studio.prepared.rename.normalizedPath
import io.ralraro.studio.internal.core.studio.prepared.rename.relativePath
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Path contributors must run before item contributors, because the item contributors get a
 * resolver built from the finished path changes.
 */
class RenamePlanner(
    private val sources: List<RenamePathContributor>,
    private val steps: List<RenameItemContributor>,
    private val validator: RenameConflictDetector = RenameConflictDetector(),
) {
    /**
     * The plan is executable only when no finding has BLOCKER severity; findings of any other
     * severity do not stop it.
     */
    fun buildPlan(context: RenameContext): PreparedSpecificationRename {
        val contributions = sources.map { it.collectPathChanges(context) }
        val plannedPathChanges = planPathChanges(context, contributions.flatMap { it.changes })

        // The resolver gets the sorted, normalized path changes, including the selected
        // specification's own move.
        val resolver = RenamePathResolver(context.workingDirectory, plannedPathChanges, context.runningMode)
        val entryContributions = steps.map { it.collectEntries(context, resolver) }
        val plannedFileChanges = planFileUpdates(context, plannedPathChanges, entryContributions.flatMap { it.changes })
        val findings = mergeFindings(contributions.flatMap { it.findings } + entryContributions.flatMap { it.findings }, plannedPathChanges, plannedFileChanges)

        val updates = plannedFileChanges.map { it.update }
        val plan = SpecificationRenamePlan(
            sourcePath = context.normalizedPath(context.source),
            executable = findings.none { it.severity == RenameFindingSeverity.BLOCKER },
            destinationPath = context.normalizedPath(context.destination),
            findings = findings,
            fileUpdates = updates,
            pathChanges = plannedPathChanges,
        )
        // If two updates share a normalized path, associate keeps the last one in fileEntryOrder,
        // so this map can hold fewer entries than fileUpdates.
        return PreparedSpecificationRename(
            plan = plan,
            mutations = plannedFileChanges.associate { it.update.path to it.mutation },
        )
    }

    private fun planPathChanges(
        context: RenameContext,
        changes: List<RenamePathChange>,
    ): List<RenamePathChange> {
        // Display paths and normalized paths are both computed from the raw contributor paths.
        val normalizedPathChanges = changes.map { change ->
            change.copy(
                displaySourcePath = context.relativePath(Path.of(change.sourcePath)),
                displayDestinationPath = context.relativePath(Path.of(change.destinationPath)),
                sourcePath = context.normalizedPath(Path.of(change.sourcePath)),
                destinationPath = context.normalizedPath(Path.of(change.destinationPath)),
            )
        }
        // The selected specification is always added as a FILE change. If a contributor produced
        // an identical change, distinct drops the duplicate, but a change that differs in any
        // field stays.
        val selected = RenamePathChange(
            kind = RenamePathKind.FILE,
            reason = RenameReason.SELECTED_SPECIFICATION,
            displaySourcePath = context.relativePath(context.source),
            displayDestinationPath = context.relativePath(context.destination),
            sourcePath = context.normalizedPath(context.source),
            destinationPath = context.normalizedPath(context.destination),
        )
        // Sorting puts the selected-specification change first, then orders by source path,
        // destination path and reason name.
        return (normalizedPathChanges + selected).distinct().sortedWith(pathChangeOrder)
    }

    private fun planFileUpdates(
        context: RenameContext,
        pathChanges: List<RenamePathChange>,
        updates: List<PreparedFileUpdate>,
    ): List<PreparedFileUpdate> {
        // Paths are normalized and inner lists sorted before distinct, so updates that differ only
        // in list order, or in paths that normalize alike, collapse into one.
        return updates.map { update ->
            update.copy(
                update = update.update.copy(
                    path = context.normalizedPath(Path.of(update.update.path)),
                    displayPath = context.relativePath(Path.of(update.update.path)),
                ),
            )
        }.map { sortFileChanges(it) }.distinct().sortedWith(fileEntryOrder).map { update ->
            attachFileContent(pathChanges, update)
        }
    }

    // Fingerprints the current source content when the replacement has none yet.
    private fun attachFileContent(pathChanges: List<RenamePathChange>, update: PreparedFileUpdate): PreparedFileUpdate {
        // Only ReplaceContent mutations are fingerprinted; text-edit mutations and replacements
        // that already carry a fingerprint pass through unchanged.
        val mutation = update.mutation as? ReplaceContent ?: return update
        if (mutation.expectedSourceFingerprint != null) return update

        // When the file is also being moved, the update's path is its destination, so the content
        // is read from the matching change's source path; otherwise the update path itself is
        // read.
        val sourcePath = pathChanges.firstOrNull { it.destinationPath == update.update.path }?.sourcePath
            ?: update.update.path
        val sourceFile = Path.of(sourcePath)
        // A missing or non-regular source file leaves the fingerprint null instead of failing.
        if (!Files.isRegularFile(sourceFile)) return update

        return update.copy(
            mutation = mutation.copy(expectedSourceFingerprint = sha256Hex(Files.readString(sourceFile)))
        )
    }

    private fun mergeFindings(
        findings: List<RenameFinding>,
        pathChanges: List<RenamePathChange>,
        updates: List<PreparedFileUpdate>,
    ): List<RenameFinding> {
        // Conflicts are checked on the final sorted path changes and on file updates that already
        // carry their fingerprints.
        val conflicters = validator.detect(pathChanges, updates)
        // Sorting puts BLOCKER findings first, then orders by code name and message.
        return (findings + conflicters).distinct().sortedWith(findingOrder)
    }

    private fun sortFileChanges(update: PreparedFileUpdate): PreparedFileUpdate {
        val sortedUpdate = update.update.copy(changes = update.update.changes.sortedWith(contentChangeOrder))
        // Text edits are ordered by start offset, end offset, then expected text; other mutation
        // kinds are kept as they are.
        val sortedMutation = when (val mutation = update.mutation) {
            is ApplyTextEdits -> mutation.copy(
                edits = mutation.edits.sortedWith(sortKeyOrder),
            )
            else -> mutation
        }
        return update.copy(update = sortedUpdate, mutation = sortedMutation)
    }

    /**
     * Each digest byte is masked to 0..255 and padded to two hex digits, so byte -1 becomes ff and
     * 10 becomes 0a, giving 64 characters.
     */
    private fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(StandardCharsets.UTF_8))
        return buildString(digest.size * 2) {
            digest.forEach { byte ->
                append(byte.toInt().and(0xFF).toString(16).padStart(2, '0'))
            }
        }
    }

    private companion object {
        private val pathReasonOrder = compareBy<RenamePathChange> { if (it.reason == RenameReason.SELECTED_SPECIFICATION) 0 else 1 }
        private val pathSourceOrder = pathReasonOrder.thenBy { it.sourcePath }
        private val pathDestinationOrder = pathSourceOrder.thenBy { it.destinationPath }
        private val pathChangeOrder = pathDestinationOrder.thenBy { it.reason.name }

        private val offsetStartOrder = compareBy<PlannedTextEdit> { it.startOffset }
        private val offsetEndOrder = offsetStartOrder.thenBy { it.endOffsetExclusive }
        private val sortKeyOrder = offsetEndOrder.thenBy { it.expectedText }

        /**
         * A null location sorts as an empty string, so it comes before any non-empty location.
         */
        private val locationOrder = compareBy<PlannedContentChange> { it.location.orEmpty() }
        private val beforeOrder = locationOrder.thenBy { it.before }
        private val contentChangeOrder = beforeOrder.thenBy { it.after }

        private val fileUpdatePathOrder = compareBy<PreparedFileUpdate> { it.update.path }
        private val fileUpdateReasonOrder = fileUpdatePathOrder.thenBy { it.update.reason.name }
        /**
         * Mutation toString is the last tiebreaker, so updates with the same path and reason still
         * sort in a fixed order.
         */
        private val fileEntryOrder = fileUpdateReasonOrder.thenBy { it.mutation.toString() }

        private val severityOrder = compareBy<RenameFinding> { if (it.severity == RenameFindingSeverity.BLOCKER) 0 else 1 }
        private val codeOrder = severityOrder.thenBy { it.code.name }
        private val findingOrder = codeOrder.thenBy { it.message }
    }
}
