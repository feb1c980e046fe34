/*
 * Runs a caller's edit through a recording path mapper backed by ReferencePlanner, then turns the
 * recorded path rewrites into a ConfigChange.
 */
package io.ralraro.studio.internal.core.studio.config2

import io.ralraro.core.config.ConfigPathMapper
import io.ralraro.studio.internal.core.studio.dto.PlannedContentChange
import io.ralraro.studio.internal.core.studio.prepared.rename.RenamePathResolver
import java.io.File

/**
 * Collects the changes one config edit makes.
 */
object ChangeCollector {
    internal fun <T> collectChanges(
        target: T,
        file: File,
        pathMapper: RenamePathResolver,
        transform: (target: T, recordingMapper: ConfigPathMapper, baseDirectory: File) -> T,
        toConfig: (T) -> ConfigLoader,
    ): ConfigChange {
        val recordingMapper = RecordingPathMapper(
            resolver = ReferencePlanner(pathMapper),
        )
        val updated = transform(target, recordingMapper, file.parentFile)
        // Sorting by location, then before and after text, keeps the change list in the same order
        // whatever order the transform recorded them in.
        val plannedChanges = recordingMapper.changes.sortedWith(
            compareBy<PlannedContentChange>({ it.location }, { it.before }, { it.after })
        )
        // With no recorded change, the updated target is dropped and toConfig is never called.
        if (plannedChanges.isEmpty()) {
            return ConfigChange.Unchanged
        }
        return ConfigChange.Updated(toConfig(updated), plannedChanges)
    }
}
