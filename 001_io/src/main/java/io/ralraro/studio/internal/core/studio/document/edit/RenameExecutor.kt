/*
 * Turns resolved references into a prepared rename, runs it through SpecificationRenamer and maps
 * the outcome to an EditResult. execute skips the engine when there are neither entries nor
 * extras. Otherwise buildPlan picks one mutation path, lists each entry as a file update, and keys
 * one ReplaceContent edit per entry path carrying its source and expected fingerprint, while
 * extras pass through unchanged as physical mutations. toResult turns each status into success or
 * a failure code, and a rollback that could not finish gets a multi-line report.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import io.ralraro.studio.internal.core.studio.reference.ResolvedReferences
import io.ralraro.studio.internal.core.studio.prepared.rename.DocumentEdit
import io.ralraro.studio.internal.core.studio.prepared.rename.PreparedSpecificationRename
import io.ralraro.studio.internal.core.studio.fileops.safe.SpecificationRenamer
import io.ralraro.studio.internal.core.studio.dto.RenameFileUpdate
import io.ralraro.studio.internal.core.studio.dto.RenameReason
import io.ralraro.studio.internal.core.studio.dto.SpecificationRenamePlan
import io.ralraro.studio.internal.core.studio.dto.SpecificationRenameResult
import io.ralraro.studio.internal.core.studio.dto.SpecificationRenameStatus
import java.nio.file.Path

class RenameExecutor(
    private val engine: SpecificationRenamer = SpecificationRenamer(),
) {
    fun execute(
        path: Path,
        references: ResolvedReferences,
    ): EditResult<Unit> {
        // Nothing to apply, so succeed without calling the engine; this also keeps buildPlan from
        // running on an empty reference set.
        if (references.entries.isEmpty() && references.extras.isEmpty()) return EditResult.Success(Unit)

        val plan = references.buildPlan()
        return engine.execute(path, plan, plan).toResult()
    }

    private fun ResolvedReferences.buildPlan(): PreparedSpecificationRename {
        // Takes the first entry's identity, falling back to the first extra's mutation path; the
        // plan's source and destination are both set to this one path.
        val mutationPath = entries.firstOrNull()?.identity ?: extras.firstOrNull()?.mutation?.path
                    ?: error("A non-empty mutation plan must contain a document or physical mutation.")
        val updates = entries.map {
            RenameFileUpdate(
                path = it.identity.toString(),
                reason = RenameReason.RALRARO_CONFIGURATION,
            )
        }
        val plan = SpecificationRenamePlan(
            mutationPath.toString(),
            true,
            destinationPath = mutationPath.toString(),
            fileUpdates = updates,
        )
        // associate keeps the last entry when two share a path string, so duplicate identities
        // collapse into a single edit.
        val mutations = entries.associate {
            it.identity.toString() to DocumentEdit.ReplaceContent(
                content = it.source,
                expectedSourceFingerprint = it.expectedFingerprint,
            )
        }
        return PreparedSpecificationRename(
            plan = plan,
            mutations = mutations,
            physicalMutations = extras,
        )
    }

    /**
     * Both FAILED statuses map to EXECUTION_FAILED and differ only in their message; STALE gets
     * its own STALE_SOURCE code.
     */
    private fun SpecificationRenameResult.toResult(): EditResult<Unit> = when (status) {
        SpecificationRenameStatus.SUCCEEDED -> EditResult.Success(Unit)
        SpecificationRenameStatus.STALE -> EditResult.failure(
            ErrorCode.STALE_SOURCE,
            message ?: "One of the Source changed after mutation planning.",
        )

        SpecificationRenameStatus.FAILED -> EditResult.failure(
            ErrorCode.EXECUTION_FAILED,
            message ?: "Mutation execution failed.",
        )

        SpecificationRenameStatus.FAILED_ROLLBACK_INCOMPLETE -> EditResult.failure(
            ErrorCode.EXECUTION_FAILED,
            describeRollback(),
        )
    }

    /**
     * Each appendLine ends its text with a newline, so the report spans five lines, with the
     * result's fields inserted by string templates.
     */
    private fun SpecificationRenameResult.describeRollback(): String = buildString {
        appendLine(message ?: "Mutation execution failed.")
        appendLine(" Manual recovery required: $manualRecoveryRequired; ")
        appendLine("updated paths: $updatedFiles; ")
        appendLine("residual paths: $pathMappings; ")
        appendLine("rollback errors: $rollbackErrors.")
    }
}
