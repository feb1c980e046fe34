package io.ralraro.studio.internal.core.studio.fileops.safe

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * File operations of the workspace edits: links are never followed when checking for a file, and
 * a rename that only changes the case of a name goes through a temporary name, so it also works
 * on file systems that ignore case.
 */
class SafeFileOps {
    fun existsNoFollow(path: Path): Boolean = Files.exists(path, LinkOption.NOFOLLOW_LINKS)

    fun writeUtf8(path: Path, content: String) = writeBytes(path, content.toByteArray(Charsets.UTF_8))

    fun writeText(path: Path, content: String) = writeUtf8(path, content)

    fun writeBytes(path: Path, bytes: ByteArray) {
        path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        Files.write(path, bytes)
    }

    fun deleteFile(path: Path) = Files.delete(path)

    /** The destination is free, or it is the source itself under a name that differs only in case. */
    fun isSafeTarget(source: Path, destination: Path): Boolean =
        !existsNoFollow(destination) || isCaseOnlyRename(source, destination)

    fun moveFile(source: Path, target: Path) {
        destinationParent(target)
        if (!isCaseOnlyRename(source, target)) {
            Files.move(source, target)
            return
        }
        val temporary = source.resolveSibling("${source.fileName}.${System.nanoTime()}.tmp")
        Files.move(source, temporary)
        try {
            Files.move(temporary, target)
        } catch (moveError: Exception) {
            try {
                Files.move(temporary, source)
            } catch (restoreError: Exception) {
                throw CaseRenameFailedException(source, moveError, restoreError)
            }
            throw moveError
        }
    }

    /** Moves a file that was moved from [source] to [target] back again. */
    fun rollbackMove(source: Path, target: Path) = moveFile(target, source)

    /** After a rollback, a move is left over when its file still stands under the new name only. */
    fun hasConflictingName(source: Path, destination: Path): Boolean =
        existsNoFollow(destination) && !isCaseOnlyRename(source, destination) && !existsNoFollow(source)

    /** Renames [file] in its folder; a [newName] without an extension keeps the file's extension. */
    fun renameFile(file: File, newName: String): File {
        val name = if (File(newName).extension.isEmpty() && file.extension.isNotEmpty()) "$newName.${file.extension}" else newName
        val target = file.toPath().resolveSibling(name)
        require(isSafeTarget(file.toPath(), target)) { "A file named $name already exists." }
        moveFile(file.toPath(), target)
        return target.toFile()
    }

    private fun destinationParent(target: Path) {
        target.toAbsolutePath().parent?.let { Files.createDirectories(it) }
    }

    private fun isCaseOnlyRename(source: Path, destination: Path): Boolean =
        source.toAbsolutePath().normalize().toString() != destination.toAbsolutePath().normalize().toString() &&
            source.toAbsolutePath().normalize().toString().equals(destination.toAbsolutePath().normalize().toString(), ignoreCase = true) &&
            existsNoFollow(destination) && Files.isSameFile(source, destination)
}
