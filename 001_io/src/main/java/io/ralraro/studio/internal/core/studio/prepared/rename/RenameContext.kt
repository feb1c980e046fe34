/*
 * Holds the source, destination and working directory of one rename; running mode defaults to
 * local.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import java.nio.file.Path

data class RenameContext(
    val source: Path,
    val destination: Path,
    val workingDirectory: Path,
    val runningMode: CacheLocation = CacheLocation.local,
)
