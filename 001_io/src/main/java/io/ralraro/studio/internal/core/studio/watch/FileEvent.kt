/*
 * A closed set of file-watch events, each naming one path: one refresh kind and three delete
 * kinds.
 */
package io.ralraro.studio.internal.core.studio.watch

import java.nio.file.Path

sealed interface FileEvent {
    val path: Path

    data class Refresh(override val path: Path) : FileEvent
    data class DeleteFile(override val path: Path) : FileEvent
    data class DeleteUnknown(override val path: Path) : FileEvent
    data class DeleteDirectory(override val path: Path) : FileEvent
}
