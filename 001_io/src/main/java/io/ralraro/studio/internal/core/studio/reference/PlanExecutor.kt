/*
 * Opens a WorkspaceSession for a path and cache, lets caller-supplied functions build a planner
 * and resolve references, then writes the result through that session. A planning Failure is
 * returned as is, and nothing is written. executeOrThrow turns any failure into an exception
 * through getOrThrow.
 */
package io.ralraro.studio.internal.core.studio.reference

import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.getOrThrow
import java.nio.file.Path

/**
 * Runs a planner over a workspace session and applies its plan.
 */
object PlanExecutor {
    fun <Planner> execute(
        path: Path,
        cache: CacheLocation,
        createPlanner: (WorkspaceSession) -> Planner,
        buildResult: (Planner) -> EditResult<ResolvedReferences>
    ): EditResult<Unit> {
        // The planner and the write step both use this one session, which is created fresh on each
        // call.
        val session = WorkspaceSession(path, cache)
        val outcome = buildResult(createPlanner(session))
        return when (outcome) {
            is EditResult.Success<ResolvedReferences> -> session.writeChanges(outcome.value)
            is EditResult.Failure -> outcome
        }
    }

    fun <Planner> executeOrThrow(
        path: Path,
        cache: CacheLocation,
        createPlanner: (WorkspaceSession) -> Planner,
        buildResult: (Planner) -> EditResult<ResolvedReferences>
    ) {
        execute(path, cache, createPlanner, buildResult).getOrThrow()
    }
}
