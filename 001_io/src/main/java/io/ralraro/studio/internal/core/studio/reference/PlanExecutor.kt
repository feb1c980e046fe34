package io.ralraro.studio.internal.core.studio.reference

import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.document.edit.Result2
import io.ralraro.studio.internal.core.studio.document.edit.getOrThrow
import java.nio.file.Path

/**
 * Runs a planner over a workspace session and applies its plan.
 */
object PlanExecutor {
    /**
     * Changes are written only on planner success; a failure is returned unchanged and nothing is
     * written.
     */
    fun <Planner> execute(
        path: Path,
        cache: CacheLocation,
        createPlanner: (WorkspaceSession) -> Planner,
        buildResult: (Planner) -> Result2<ResolvedReferences>
    ): Result2<Unit> {
        val session = WorkspaceSession(path, cache)
        val outcome = buildResult(createPlanner(session))
        return when (outcome) {
            is Result2.Success<ResolvedReferences> -> session.writeChanges(outcome.value)
            is Result2.Failure -> outcome
        }
    }

    /**
     * A failure is thrown through getOrThrow instead of returned.
     */
    fun <Planner> executeOrThrow(
        path: Path,
        cache: CacheLocation,
        createPlanner: (WorkspaceSession) -> Planner,
        buildResult: (Planner) -> Result2<ResolvedReferences>
    ) {
        execute(path, cache, createPlanner, buildResult).getOrThrow()
    }
}
