/*
 * Records how to undo one file mutation: a created file with its text, or a deleted file's bytes.
 */
package io.ralraro.studio.internal.core.studio.fileops.safe

import java.nio.file.Path

sealed interface UndoAction {
    val path: Path

    data class Created(
        override val path: Path,
        val content: String,
    ) : UndoAction

    class Deleted(override val path: Path, val bytes: ByteArray) : UndoAction
}
