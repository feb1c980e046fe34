/*
 * Describes creating a file with given content, or deleting one that carries an expected
 * fingerprint.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

import java.nio.file.Path

sealed interface FileMutation {
    val path: Path

    data class CreateFile(override val path: Path, val content: String) : FileMutation
    data class DeleteFile(override val path: Path, val expectedFingerprint: String) : FileMutation
}
