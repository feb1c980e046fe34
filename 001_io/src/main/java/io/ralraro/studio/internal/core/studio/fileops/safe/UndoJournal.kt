/*
 * Carries out planned file creates and deletes through SafeFileOps and records how to reverse each
 * one. apply only checks preconditions, prepare performs the change and returns an UndoAction, and
 * rollback reverses it. Rollback refuses to run when the target no longer looks as prepare left
 * it.
 */
package io.ralraro.studio.internal.core.studio.fileops.safe

import io.ralraro.studio.internal.core.studio.prepared.rename.FileMutation
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest

internal class UndoJournal(private val store: SafeFileOps) {
    /**
     * Check only, nothing is written: a delete needs a regular file matching the planned
     * fingerprint, and a create needs an empty path.
     */
    fun apply(path: Path, mutation: FileMutation) {
        when (mutation) {
            is FileMutation.DeleteFile -> readVerified(path, mutation)
            is FileMutation.CreateFile -> require(!store.existsNoFollow(path)) { "Destination ${mutation.path} already exists." }
        }
    }

    /**
     * For a delete, the bytes are verified before the file is removed, so the undo record holds
     * exactly the removed content.
     */
    fun prepare(path: Path, mutation: FileMutation): UndoAction =
        when (mutation) {
            is FileMutation.CreateFile -> UndoAction.Created(path, mutation.content).also { store.writeUtf8(path, mutation.content) }
            is FileMutation.DeleteFile -> {
                val bytes = readVerified(path, mutation)
                UndoAction.Deleted(path, bytes).also { store.deleteFile(path) }
            }
        }

    fun rollback(action: UndoAction) {
        when (action) {
            is UndoAction.Created -> if (store.existsNoFollow(action.path)) {
                // Deletes the file only if its text still equals what was written; otherwise
                // require throws and the file is kept.
                require(Files.readString(action.path) == action.content) { "Rollback target is occupied, preserving ${action.path.toAbsolutePath().normalize()}." }
                store.deleteFile(action.path)
            }
            is UndoAction.Deleted -> {
                // Restores bytes only into an empty path, so a file that appeared after the delete
                // is never overwritten.
                require(!store.existsNoFollow(action.path)) { "Rollback target is occupied, preserving ${action.path.toAbsolutePath().normalize()}." }
                store.writeBytes(action.path, action.bytes)
            }
        }
    }

    fun isUnchanged(action: UndoAction): Boolean =
        when (action) {
            is UndoAction.Created -> store.existsNoFollow(action.path)
            // An unreadable file counts as differing from the saved bytes.
            is UndoAction.Deleted -> !store.existsNoFollow(action.path) || runCatching { !Files.readAllBytes(action.path).contentEquals(action.bytes) }.getOrDefault(true)
        }

    fun readVerified(path: Path, mutation: FileMutation.DeleteFile): ByteArray {
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) { "Source ${mutation.path} no longer has expected kind." }
        val bytes = Files.readAllBytes(path)
        // Any byte changed since planning alters the lowercase hex digest and aborts the delete.
        if (bytes.sha256Hex() != mutation.expectedFingerprint) throw FileOperationException("File delete ${mutation.path} is stale; source content changed after planning.")
        return bytes
    }

    // Lowercase hex SHA-256 digest of the bytes.
    private fun ByteArray.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }
}
