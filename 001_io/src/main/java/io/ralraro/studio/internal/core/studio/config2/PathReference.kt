/*
 * Holds a config path value, its location and its resolution directory.
 */
package io.ralraro.studio.internal.core.studio.config2

import java.nio.file.Path

internal data class PathReference(
    val value: String,
    val location: String,
    val baseDirectory: Path
)
