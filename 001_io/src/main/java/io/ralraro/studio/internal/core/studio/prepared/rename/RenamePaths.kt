/*
 * Turns paths into forward-slash strings resolved against a rename context's working directory,
 * either relative to it or absolute. Both functions use one helper that re-roots lexically
 * contained paths onto the canonical root and then canonicalizes the result, rejecting paths
 * outside that root in hosted mode.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import java.nio.file.Path

internal fun RenameContext.relativePath(path: Path): String {
    val resolved = resolveWithinWorkingDirectory(path)
    // Falls back to the resolved path when it cannot be made relative to the working directory.
    return runCatching { resolveWithinWorkingDirectory(workingDirectory).relativize(resolved).toString() }
        .getOrElse { resolved.toString() }
        .replace('\\', '/')
}

internal fun RenameContext.normalizedPath(path: Path): String =
    resolveWithinWorkingDirectory(path).toString().replace('\\', '/')

private fun RenameContext.resolveWithinWorkingDirectory(path: Path): Path {
    val canonicalRoot = workingDirectory.toFile().canonicalFile.toPath()
    val lexicalRoot = workingDirectory.toAbsolutePath().normalize()
    val candidate = if (path.isAbsolute) {
        path.toAbsolutePath().normalize()
    } else {
        // Relative paths are joined to the lexical root and normalized by canonicalization below.
        lexicalRoot.resolve(path)
    }
    val resolved = if (candidate.startsWith(lexicalRoot)) {
        canonicalRoot.resolve(lexicalRoot.relativize(candidate)).normalize()
    } else {
        candidate
    }.toFile().canonicalFile.toPath()
    if (runningMode == CacheLocation.hosted && !resolved.startsWith(canonicalRoot)) {
        throw IllegalArgumentException("Path $path is outside working directory.")
    }
    return resolved
}
