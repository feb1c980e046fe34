/*
 * Validates a specification rename request, builds its plan through RenamePlanner, and then vetoes
 * the plan when a conflicting run is in progress. Both public entry points validate first. Only a
 * valid request reaches the planner and then applyRunningBlocks, which reads a snapshot of
 * ProcEventLog. Any matching run turns the plan non-executable and appends one BLOCKER finding per
 * distinct run type, so the plan is downgraded rather than discarded.
 */
package io.ralraro.studio.internal.core.studio.rename

import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.RenameFinding
import io.ralraro.studio.internal.core.studio.dto.RenameFindingCode
import io.ralraro.studio.internal.core.studio.dto.RenameFindingSeverity
import io.ralraro.studio.internal.core.studio.dto.SpecificationRenamePlan
import io.ralraro.studio.internal.core.studio.dto.SpecificationRenameRequest
import io.ralraro.studio.internal.core.studio.util.ProcEventLog
import io.ralraro.studio.internal.core.studio.util.RunMode
import io.ralraro.studio.internal.core.studio.prepared.rename.PreparedSpecificationRename
import io.ralraro.studio.internal.core.studio.prepared.rename.RenameContext
import io.ralraro.studio.internal.core.studio.prepared.rename.normalizedPath
import io.ralraro.studio.internal.core.studio.prepared.rename.relativePath
import io.ralraro.studio.internal.core.studio.rename.validation.RenameValidator
import io.ralraro.studio.internal.core.studio.rename.validation.ValidationResult
import java.nio.file.Path

class SpecificationRenamer(
    private val resolver: RenameValidator,
    private val buildPlan: RenamePlanner,
    private val processMonitor: ProcEventLog = ProcEventLog(),
) {
    /**
     * Returns null for an invalid request, dropping the validator's blockers. Callers that need
     * those findings should use planRename.
     */
    fun resolveRenameState(
        workingDirectory: Path,
        request: SpecificationRenameRequest,
    ): PreparedSpecificationRename? {
        val validation = resolver.validate(
            path = workingDirectory,
            relativePath = request.sourcePath,
            newName = request.newFileName,
        )
        val context = validation as? ValidationResult.Valid ?: return null
        return applyRunningBlocks(buildPlan.buildPlan(context.context), context.context)
    }

    /**
     * Always returns a plan. For an invalid request the plan is non-executable, carries the
     * validator's blockers, and reports the source path through normalizePath.
     */
    fun planRename(
        workingDirectory: Path,
        request: SpecificationRenameRequest,
    ): SpecificationRenamePlan =
        when (val validation = resolver.validate(
            path = workingDirectory,
            relativePath = request.sourcePath,
            newName = request.newFileName,
        )) {
            is ValidationResult.Invalid ->
                SpecificationRenamePlan(
                    sourcePath = normalizePath(workingDirectory, request.sourcePath),
                    executable = false,
                    findings = validation.blockers,
                )
            is ValidationResult.Valid ->
                applyRunningBlocks(buildPlan.buildPlan(validation.context), validation.context).plan
        }

    /**
     * Events flagged for removal are ignored. Run types are deduplicated and ordered by enum
     * declaration, so two running tests produce a single finding and the output order is stable.
     */
    private fun applyRunningBlocks(
        prepared: PreparedSpecificationRename,
        context: RenameContext,
    ): PreparedSpecificationRename {
        // A running suite always blocks; other runs block only when they use the source specification.
        val relevantBlockers = processMonitor.snapshot()
            .filter { !it.remove }
            .filter { event -> event.type == RunMode.SUITE || isSameSpecPath(context, event) }
            .mapNotNull { it.type }
            .toSet()
            .sortedWith(BlockerTypeComparator())

        // The source path shown in messages is relative to the context.
        val sourcePath = context.relativePath(context.source)

        val extraFindings = relevantBlockers.mapNotNull { type ->
            runningBlockFinding(sourcePath, type)
        }
        // When nothing blocks, the prepared rename is returned as is. Otherwise the new findings
        // are appended after the planner's own findings.
        if (extraFindings.isEmpty()) return prepared

        return prepared.copy(
            plan = prepared.plan.copy(
                executable = false,
                findings = prepared.plan.findings + extraFindings,
            ),
        )
    }

    private fun isSameSpecPath(
        context: RenameContext,
        event: ProcEvent,
    ): Boolean {
        // An event without a spec path can never match, so only a suite can block through it.
        val runningPath = event.specPath ?: return false
        // Both paths are normalized by the same context before comparison. Any exception, such as
        // an unparseable path string, counts as no match.
        return runCatching {
            context.normalizedPath(Path.of(runningPath)) == context.normalizedPath(context.source)
        }.getOrDefault(false)
    }

    /**
     * Returns null for run types without a descriptor. For example, a running TEST against
     * "specs/a.yaml" yields "Cannot rename 'specs/a.yaml' because a test is currently running.
     * Stop the test and retry." with RENAME_BLOCKED_RUNNING_TEST.
     */
    private fun runningBlockFinding(sourcePath: String, type: RunMode): RenameFinding? {
        val descriptor = runningBlockReasons[type] ?: return null
        return RenameFinding(
            message = "Cannot rename '$sourcePath' because a ${descriptor.first} is currently running. Stop the ${descriptor.first} and retry.",
            code = descriptor.second,
            severity = RenameFindingSeverity.BLOCKER,
        )
    }

    /**
     * Relative inputs are resolved against the canonical working directory and then canonicalized,
     * so "s/a.yaml" under /w becomes "/w/s/a.yaml". If parsing or canonicalizing fails, the raw
     * input is returned with backslashes turned into forward slashes.
     */
    private fun normalizePath(workingDirectory: Path, sourcePath: String): String {
        val raw = runCatching { Path.of(sourcePath) }.getOrNull() ?: return sourcePath.replace('\\', '/')
        val root = workingDirectory.toFile().canonicalFile.toPath()
        val absolute = if (raw.isAbsolute) raw else root.resolve(raw)
        return runCatching { absolute.toFile().canonicalPath.replace('\\', '/') }.getOrElse { sourcePath.replace('\\', '/') }
    }

    /**
     * Orders run types by their declaration order in RunMode.
     */
    private class BlockerTypeComparator : Comparator<RunMode> {
        override fun compare(a: RunMode, b: RunMode): Int = a.ordinal.compareTo(b.ordinal)
    }

    companion object {
        /**
         * Maps each run type to the label used in messages and the finding code. SUITE is labelled
         * "config suite".
         */
        private val runningBlockReasons = mapOf(
            RunMode.TEST to Pair("test", RenameFindingCode.RENAME_BLOCKED_RUNNING_TEST),
            RunMode.MOCK to Pair("mock", RenameFindingCode.RENAME_BLOCKED_RUNNING_MOCK),
            RunMode.REPLAY to Pair("replay", RenameFindingCode.RENAME_BLOCKED_RUNNING_REPLAY),
            RunMode.SUITE to Pair("config suite", RenameFindingCode.RENAME_BLOCKED_RUNNING_SUITE),
        )
    }
}
