/*
 * Maps paths through a list of rename changes, so that a path at or under a renamed source is
 * rewritten under its destination. Construction resolves every change against the working
 * directory, re-rooting paths under it onto its canonical form, and sorts the changes deepest
 * first. Resolve normalizes its input the same way and applies the first mapping that matches. In
 * hosted mode, change paths outside the canonical working directory are rejected at construction,
 * while input paths outside it are returned unchanged.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.dto.RenamePathChange
import io.ralraro.studio.internal.core.studio.dto.RenamePathKind
import io.ralraro.studio.internal.core.studio.util.isSubPathOf
import io.ralraro.studio.internal.core.studio.util.pathsEqual
import java.nio.file.Path

class RenamePathResolver(
    directory: Path,
    changes: List<RenamePathChange>,
    private val runningMode: CacheLocation = CacheLocation.local,
) {
    private val canonicalWorkingDirectory = directory.toFile().canonicalFile.toPath()
    /**
     * The lexical root is what inputs are tested against before re-rooting; the canonical root
     * above has symlinks resolved.
     */
    private val workingDirectory = directory.toAbsolutePath().normalize()
    private val mappings = changes
        .map { Mapping(resolveChecked(it.sourcePath), resolveChecked(it.destinationPath), it.kind) }
        .sortedWith(mappingOrder)

    fun resolve(path: Path): Path {
        val resolved = resolveNormalized(path.toString())
        if (runningMode == CacheLocation.hosted && !resolved.startsWith(canonicalWorkingDirectory)) return resolved

        // Thanks to mappingOrder, the deepest matching source wins: with sources /w/a and /w/a/x,
        // the path /w/a/x/f picks /w/a/x.
        val mapping = mappings.firstOrNull { resolved.pathsEqual(it.source) || resolved.isSubPathOf(it.source) }
            ?: return resolved
        // A FILE mapping rewrites only its exact path; anything under a file source is left alone.
        if (mapping.kind == RenamePathKind.FILE && !resolved.pathsEqual(mapping.source)) return resolved
        if (resolved.pathsEqual(mapping.source)) return mapping.destination
        // Example: source /w/a, destination /w/b, input /w/a/x/y.txt gives /w/b/x/y.txt.
        return mapping.destination.resolve(mapping.source.relativize(resolved)).normalize()
    }

    private fun resolveChecked(path: String): Path {
        val resolved = resolveNormalized(path)
        if (runningMode == CacheLocation.hosted && !resolved.startsWith(canonicalWorkingDirectory)) {
            throw IllegalArgumentException("Path $path is outside working directory.")
        }
        return resolved
    }

    // Paths under the lexical working directory are re-rooted onto its canonical form.
    private fun resolveNormalized(path: String): Path {
        val source = Path.of(path)
        val candidate = if (source.isAbsolute) source.toAbsolutePath().normalize() else workingDirectory.resolve(source).normalize()
        return if (candidate.startsWith(workingDirectory)) {
            canonicalWorkingDirectory.resolve(workingDirectory.relativize(candidate)).normalize()
        } else {
            candidate
        }
    }

    private data class Mapping(val source: Path, val destination: Path, val kind: RenamePathKind)

    companion object {
        // Deepest source paths first, so the most specific mapping is matched before its parents.
        private val mappingOrder = Comparator<Mapping> { left, right ->
            compareValues(right.source.nameCount, left.source.nameCount).takeIf { it != 0 }
                ?: compareValues(left.source.toString(), right.source.toString())
        }
    }
}
