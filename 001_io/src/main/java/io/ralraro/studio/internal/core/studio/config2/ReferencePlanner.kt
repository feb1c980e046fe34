/*
 * Decides whether a path written in a config must be rewritten after a rename. It resolves the
 * written path to a canonical path and passes that through RenamePathResolver. Any new path is
 * written back in the original's absolute or relative form, using forward slashes.
 */
package io.ralraro.studio.internal.core.studio.config2

import io.ralraro.studio.internal.core.studio.dto.PlannedContentChange
import io.ralraro.studio.internal.core.studio.prepared.rename.RenamePathResolver
import io.ralraro.studio.internal.core.studio.util.pathsEqual
import java.nio.file.Path

internal class ReferencePlanner(
    private val pathMapper: RenamePathResolver,
) {
    fun planChange(reference: PathReference): ReferenceOutcome {
        val original = reference.value
        if (isSkippedValue(original)) {
            return ReferenceOutcome.Unchanged
        }

        val baseCanonical = reference.baseDirectory.toCanonicalPath()
        val parsed = toPathOrNull(original) ?: return ReferenceOutcome.Unchanged
        val resolvedCanonical = parsed.resolveCanonical(baseCanonical)
        val remapped = pathMapper.resolve(resolvedCanonical)
        // If the resolver gives back an equal path, no rename affects this reference.
        if (remapped.pathsEqual(resolvedCanonical)) {
            return ReferenceOutcome.Unchanged
        }

        val replacement = normalizeSlashes(remapped.toRelativeText(baseCanonical, parsed.isAbsolute))
        if (replacement == original) {
            return ReferenceOutcome.Unchanged
        }

        return ReferenceOutcome.Replaced(
            value = replacement,
            change = PlannedContentChange(
                replacement,
                original,
                reference.location,
            )
        )
    }

    private fun isSkippedValue(value: String): Boolean {
        val text = value.trim()
        return text.startsWith("\${") || isUriOrComment(text)
    }

    private fun isUriOrComment(value: String): Boolean {
        return value.startsWith("//") || uriSchemePattern.matches(value)
    }

    private fun toPathOrNull(value: String): Path? {
        return runCatching { Path.of(normalizeSlashes(value)) }.getOrNull()
    }

    private fun normalizeSlashes(value: String): String {
        return value.replace('\\', '/')
    }

    private fun Path.resolveCanonical(base: Path): Path {
        val resolved = if (isAbsolute) this else base.resolve(this)
        // Canonicalizing follows symlinks so comparisons use real paths; if it throws, the
        // lexically normalized path is used instead.
        return runCatching { resolved.normalize().toFile().canonicalFile.toPath() }.getOrElse {
            resolved.normalize()
        }
    }

    private fun Path.toRelativeText(base: Path, isAbsolute: Boolean): String {
        if (isAbsolute) return toString()
        // Absolute references stay absolute, and relative ones are re-expressed from the canonical
        // base, e.g. base /cfg and /cfg/new/a.txt give new/a.txt.
        return runCatching { base.relativize(this).toString() }.getOrElse { toString() }
    }

    private fun Path.toCanonicalPath(): Path {
        return runCatching { toFile().canonicalFile.toPath() }.getOrElse { toAbsolutePath().normalize() }
    }

    private companion object {
        val uriSchemePattern = Regex("^[A-Za-z][A-Za-z0-9+.-]*://.*")
    }
}
