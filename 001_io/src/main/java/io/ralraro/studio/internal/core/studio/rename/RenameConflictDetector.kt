/*
 * Checks a planned rename for conflicts before it is applied and returns every problem as a
 * blocking finding. Path changes are grouped twice, by source and by destination, to catch a
 * source sent to more than one destination or a destination fed by more than one source. Prepared
 * file updates are grouped by target path and flagged when one path gets differing mutations; each
 * text-edit mutation is then checked for bad and overlapping offsets. The class keeps no state, so
 * calls are independent.
 */
package io.ralraro.studio.internal.core.studio.rename

import io.ralraro.studio.internal.core.studio.dto.RenameFinding
import io.ralraro.studio.internal.core.studio.dto.RenameFindingCode
import io.ralraro.studio.internal.core.studio.dto.RenameFindingSeverity
import io.ralraro.studio.internal.core.studio.dto.RenamePathChange
import io.ralraro.studio.internal.core.studio.prepared.rename.DocumentEdit
import io.ralraro.studio.internal.core.studio.prepared.rename.PreparedFileUpdate

class RenameConflictDetector {
    fun detect(
        pathChanges: List<RenamePathChange>,
        updates: List<PreparedFileUpdate>
    ): List<RenameFinding> {
        // Path findings always come before file findings in the result.
        return pathConflicts(pathChanges) + fileConflicts(updates)
    }

    private fun pathConflicts(pathChanges: List<RenamePathChange>): List<RenameFinding> {
        val sourceFindings = pathChanges.groupBy { change -> change.sourcePath }.mapNotNull { (sourcePath, changes) ->
            val destinations = changes.map { it.destinationPath }.distinct().sorted()
            // The distinct call folds repeated identical pairs, so A to B listed twice is not a
            // conflict.
            if (destinations.size <= 1) return@mapNotNull null
            finding(
                code = RenameFindingCode.PATH_CONFLICT,
                message = "Source $sourcePath has multiple destinations: ${destinations.joinToString()}"
            )
        }
        // For example A to C plus B to C yields "Destination C has multiple sources: A, B".
        val destinationFindings = pathChanges.groupBy { change -> change.destinationPath }.mapNotNull { (destinationPath, changes) ->
            val sources = changes.map { it.sourcePath }.distinct().sorted()
            if (sources.size <= 1) return@mapNotNull null
            finding(
                code = RenameFindingCode.PATH_CONFLICT,
                message = "Destination $destinationPath has multiple sources: ${sources.joinToString()}"
            )
        }
        return sourceFindings + destinationFindings
    }

    private fun fileConflicts(updates: List<PreparedFileUpdate>): List<RenameFinding> {
        val conflictFindings = updates.groupBy { update -> update.update.path }.mapNotNull { (path, duplicateUpdates) ->
            val mutationTypes = duplicateUpdates.map { it.mutation }.distinct()
            // Updates whose mutations are equal collapse under distinct, so only differing
            // mutations on one path count as a conflict.
            if (mutationTypes.size <= 1) return@mapNotNull null
            // Origins are the sorted, de-duplicated reason names, so the message text does not
            // depend on input order.
            val origins = duplicateUpdates.map { it.update.reason.name }.distinct().sorted().joinToString()
            finding(
                code = RenameFindingCode.FILE_UPDATE_CONFLICT,
                message = "File $path has conflicting updates from: $origins"
            )
        }
        val mutationFindings = updates.flatMap { update -> textEditIssues(update) }
        return conflictFindings + mutationFindings
    }

    private fun textEditIssues(update: PreparedFileUpdate): List<RenameFinding> {
        return buildList {
            // Mutations other than text edits yield no findings.
            val mutation = update.mutation as? DocumentEdit.ApplyTextEdits ?: return@buildList
            val edits = mutation.edits
            // A zero-length edit, with end equal to start, is valid.
            val invalidEdit = edits.any { edit -> edit.startOffset < 0 || edit.endOffsetExclusive < edit.startOffset }
            // After sorting by start, only neighbours are compared: [0,5) then [5,8) pass, but
            // [0,6) then [5,8) overlap.
            val overlappingEdit = edits.sortedBy { edit -> edit.startOffset }.zipWithNext().any { (first, second) ->
                first.endOffsetExclusive > second.startOffset
            }

            // Each update adds at most one finding of each kind, however many edits are bad.
            if (invalidEdit) {
                add(
                    finding(
                        code = RenameFindingCode.INVALID_TEXT_EDIT,
                        message = "File ${update.update.path} contains invalid text-edit offsets."
                    )
                )
            }

            if (overlappingEdit) {
                add(
                    finding(
                        code = RenameFindingCode.OVERLAPPING_TEXT_EDITS,
                        message = "File ${update.update.path} contains overlapping text edits."
                    )
                )
            }
        }
    }

    // Every conflict found here blocks the rename.
    private fun finding(code: RenameFindingCode, message: String): RenameFinding {
        return RenameFinding(
            message = message,
            code = code,
            severity = RenameFindingSeverity.BLOCKER
        )
    }
}
