/*
 * Derives where a spec's associated artifacts sit beside it, and moves such a path when the spec
 * is renamed. Both methods use the spec's file name without its last extension as the shared
 * prefix.
 */
package io.ralraro.studio.internal.core.studio.prepared.rename

import io.ralraro.studio.internal.core.studio.dto.RenamePathKind
import io.ralraro.studio.internal.core.studio.dto.RenameReason
import io.ralraro.studio.internal.core.studio.util.SpecType
import java.io.File
import java.nio.file.Path

data class AssociatedArtifactConvention(
    val applicableTo: Set<SpecType>,
    val kind: RenamePathKind,
    val reason: RenameReason,
    val naming: ArtifactNaming,
) {
    fun candidatePaths(path: Path): List<Path> {
        val specBaseName = path.baseName()
        return when (naming) {
            ArtifactNaming.EXAMPLES_DIRECTORY -> listOf(path.resolveSibling("${specBaseName}_examples"))
            // For /specs/api.yaml the base is api, so this yields api_dictionary.yml, .yaml and
            // .json, while every other naming yields a single path.
            ArtifactNaming.DICTIONARY -> listOf("_dictionary.yml", "_dictionary.yaml", "_dictionary.json").map { path.resolveSibling("${specBaseName}${it}") }
            ArtifactNaming.OVERLAY -> listOf(path.resolveSibling("${specBaseName}_overlay.yaml"))
            ArtifactNaming.ARAZZO_INPUTS -> listOf(path.resolveSibling("${specBaseName}_input.json"))
        }
    }

    // Moves an artifact of oldPath next to newPath, swapping the old spec base name for the new one.
    fun retarget(filePath: Path, oldPath: Path, newPath: Path): Path {
        val oldBaseName = oldPath.baseName()
        // For an artifact api_dictionary.yml of /specs/api.yaml renamed to /v2/pets.yaml, the
        // suffix is _dictionary.yml, giving /v2/pets_dictionary.yml; a name lacking the prefix
        // stays whole.
        val suffix = filePath.fileName.toString().removePrefix(oldBaseName)
        return newPath.resolveSibling(newPath.baseName() + suffix).normalize()
    }

    /**
     * Only the last extension is dropped, so api.v1.yaml gives api.v1.
     */
    private fun Path.baseName(): String = File(fileName.toString()).nameWithoutExtension
}
