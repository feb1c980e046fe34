/*
 * Decides whether a specification file may be renamed to a new name, and returns either a ready
 * RenameContext or one blocking finding. validate canonicalizes the working directory and resolves
 * the source. It then runs the source checks, the new-name checks and the destination checks in
 * that order. Each check returns an Invalid or null, and the first Invalid ends validate at once.
 * In hosted mode both source and destination must lie under the working directory; in local mode
 * that rule is skipped.
 */
package io.ralraro.studio.internal.core.studio.rename.validation

import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.dto.RenameFinding
import io.ralraro.studio.internal.core.studio.dto.RenameFindingCode
import io.ralraro.studio.internal.core.studio.dto.RenameFindingSeverity
import io.ralraro.studio.internal.core.studio.prepared.rename.RenameContext
import io.ralraro.studio.internal.core.studio.util.SpecType
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class RenameValidator(private val mode: CacheLocation = CacheLocation.local) {
    fun validate(path: Path, relativePath: String, newName: String): ValidationResult {
        val workingDirectory = path.toFile().canonicalFile
        val source = resolveTarget(workingDirectory, relativePath).also {
            // The return inside this lambda exits validate itself, so later checks never run on a
            // bad source.
            checkSource(it, workingDirectory)?.let { failure -> return failure }
        }
        checkNewName(source, newName)?.let { return it }

        val destination = source.resolveSibling(newName).also {
            checkDestination(source, it, workingDirectory)?.let { f -> return f }
        }

        return valid(source, destination, workingDirectory)
    }

    /**
     * Relative names are resolved against base, and canonicalFile removes ".." and symlinks before
     * the hosted containment check. Example: base /w with "specs/../a.yaml" gives /w/a.yaml.
     */
    private fun resolveTarget(base: File, name: String): File {
        val file = File(name)
        return (if (file.isAbsolute) file else base.resolve(file.path)).canonicalFile
    }

    /**
     * Branches are tested top to bottom, and only the first match is reported. In hosted mode a
     * path outside the directory is rejected before its existence is examined.
     */
    private fun checkSource(source: File, workingDirectory: File) = when {
        mode == CacheLocation.hosted && !source.toPath()
            .startsWith(workingDirectory.toPath()) -> invalid(
            RenameFindingCode.OUTSIDE_WORKING_DIRECTORY, "Source is outside working directory."
        )

        !source.exists() -> invalid(
            RenameFindingCode.SOURCE_NOT_FOUND,
            "Source ${source.displayPath(workingDirectory)} does not exist."
        )

        !source.isFile -> invalid(
            RenameFindingCode.SOURCE_NOT_FILE,
            "Source ${source.displayPath(workingDirectory)} is not a regular file."
        )

        SpecType.detect(source) == null -> invalid(
            RenameFindingCode.UNSUPPORTED_SPECIFICATION,
            "Source ${source.displayPath(workingDirectory)} is not a supported specification."
        )

        else -> null
    }

    private fun checkNewName(source: File, newName: String) = when {
        newName.isInvalidFileName() -> invalid(
            RenameFindingCode.INVALID_FILE_NAME,
            "New filename must be a non-empty filename without path separators."
        )

        newName == source.name -> invalid(
            RenameFindingCode.SAME_FILE_NAME,
            "New filename is the same as the current filename."
        )

        // A name with no dot yields "", so it passes only for a source without an extension.
        // Example: "api.yaml" renamed to "api.yml" fails because "yml" differs from "yaml".
        newName.substringAfterLast('.', "") != source.extension -> invalid(
            RenameFindingCode.EXTENSION_CHANGED,
            "New filename must preserve the specification extension .${source.extension}."
        )

        // For source "flow.arazzo.yaml" the new name must end in ".arazzo.yaml", so "flow2.yaml"
        // is rejected even though its extension matches.
        SpecType.detect(source) == SpecType.ARAZZO && !newName.endsWith(source.arazzoSuffix()) -> invalid(
            RenameFindingCode.EXTENSION_CHANGED,
            "New filename must preserve the Arazzo specification suffix ${source.arazzoSuffix()}."
        )

        else -> null
    }

    /**
     * An existing destination is accepted only when it is the source itself reached under a
     * differently cased name.
     */
    private fun checkDestination(source: File, destination: File, workingDirectory: File) = when {
        mode == CacheLocation.hosted && !destination.toPath()
            .startsWith(workingDirectory.toPath()) -> invalid(
            RenameFindingCode.OUTSIDE_WORKING_DIRECTORY, "Destination is outside working directory."
        )

        destination.exists() && !source.isCaseOnlyRename(destination) -> invalid(
            RenameFindingCode.DESTINATION_EXISTS,
            "Destination ${destination.displayPath(workingDirectory)} already exists."
        )

        else -> null
    }

    private fun valid(source: File, destination: File, workingDirectory: File): ValidationResult.Valid =
        ValidationResult.Valid(
            RenameContext(
                source = source.toPath(),
                destination = destination.toPath(),
                workingDirectory = workingDirectory.toPath(),
                runningMode = mode,
            )
        )

    private fun File.arazzoSuffix(): String = ".arazzo.$extension"

    private fun String.containsPathSeparator(): Boolean = contains('/') || contains('\\')

    /**
     * Only the last extension is removed before the reserved-name lookup. "con.yaml" becomes "CON"
     * and is rejected, but "nul.arazzo.yaml" becomes "NUL.ARAZZO" and passes.
     */
    private fun String.isInvalidFileName(): Boolean =
        isBlank() || this == "." || this == ".." || containsPathSeparator() || any { it.isISOControl() } || any {
            it in "<>:\"|?*"
        } || endsWith(' ') || endsWith('.') || substringBeforeLast('.', this)
            .uppercase() in RESERVED_NAMES

    /**
     * The result is normalized but not canonicalized, so symlinks in it are not resolved, unlike
     * the source.
     */
    private fun File.resolveSibling(newName: String): File =
        parentFile.toPath().resolve(newName).toAbsolutePath().normalize().toFile()

    /**
     * Requires names that differ only by case and that Files.isSameFile confirms as one file. Any
     * exception, such as a missing file, counts as false.
     */
    private fun File.isCaseOnlyRename(destination: File): Boolean =
        name != destination.name && name.equals(destination.name, ignoreCase = true) && runCatching {
            Files.isSameFile(
                toPath(), destination.toPath()
            )
        }.getOrDefault(false)

    /**
     * Gives a path relative to base with forward slashes. If relativize throws, for example across
     * different roots, the file's own path is used instead.
     */
    private fun File.displayPath(base: File): String =
        runCatching { base.toPath().relativize(this.toPath()).toString() }.getOrDefault(this.path)
            .replace('\\', '/')

    private fun invalid(code: RenameFindingCode, message: String): ValidationResult.Invalid =
        ValidationResult.Invalid(listOf(finding(code, message)))

    /**
     * Every finding made here has BLOCKER severity.
     */
    private fun finding(code: RenameFindingCode, message: String): RenameFinding = RenameFinding(
        message = message,
        code = code,
        severity = RenameFindingSeverity.BLOCKER,
    )

    private companion object {
        // Device names that Windows does not allow as file names.
        val RESERVED_NAMES: Set<String> = setOf(
            "CON",
            "PRN",
            "AUX",
            "NUL",
            "COM1",
            "COM2",
            "COM3",
            "COM4",
            "COM5",
            "COM6",
            "COM7",
            "COM8",
            "COM9",
            "LPT1",
            "LPT2",
            "LPT3",
            "LPT4",
            "LPT5",
            "LPT6",
            "LPT7",
            "LPT8",
            "LPT9",
        )
    }
}
