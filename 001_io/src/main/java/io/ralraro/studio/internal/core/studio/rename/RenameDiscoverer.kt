/*
 * Finds the files and directories tied to a renamed spec by naming conventions, and plans to move
 * them along with it. collectPathChanges detects the source's spec type and keeps only the
 * conventions that apply to it. For each convention it asks for candidate paths. Each existing
 * candidate becomes either a RenamePathChange toward its retargeted path or a blocking finding.
 * Discovery results are merged per convention and then flattened into one RenameContribution. Only
 * the file system is read here; nothing is moved.
 */
package io.ralraro.studio.internal.core.studio.rename

import io.ralraro.studio.internal.core.studio.dto.RenameFinding
import io.ralraro.studio.internal.core.studio.dto.RenameFindingCode
import io.ralraro.studio.internal.core.studio.dto.RenameFindingSeverity
import io.ralraro.studio.internal.core.studio.dto.RenamePathChange
import io.ralraro.studio.internal.core.studio.dto.RenamePathKind
import io.ralraro.studio.internal.core.studio.prepared.rename.ArtifactNaming
import io.ralraro.studio.internal.core.studio.prepared.rename.AssociatedArtifactConvention
import io.ralraro.studio.internal.core.studio.prepared.rename.AssociatedArtifactConventions
import io.ralraro.studio.internal.core.studio.prepared.rename.RenameContext
import io.ralraro.studio.internal.core.studio.prepared.rename.normalizedPath
import io.ralraro.studio.internal.core.studio.prepared.rename.relativePath
import io.ralraro.studio.internal.core.studio.util.SpecType
import java.nio.file.Files
import java.nio.file.Path

/**
 * Defaults to the shared convention list; passing another list changes which associations are
 * searched.
 */
class RenameDiscoverer(
    private val associations: List<AssociatedArtifactConvention> = AssociatedArtifactConventions.conventions,
) : RenamePathContributor {
    override fun collectPathChanges(context: RenameContext): RenameContribution<RenamePathChange> {
        // A source whose spec type cannot be detected yields no changes and no findings.
        val detected = SpecType.detect(context.source.toFile()) ?: return RenameContribution()
        // Results keep convention order, then candidate order within each convention, because
        // flatMap concatenates in sequence.
        return associations
            .filter { detected in it.applicableTo }
            .map { collectArtifacts(it, context) }
            .let { contributions ->
                RenameContribution(
                    changes = contributions.flatMap { it.changes },
                    findings = contributions.flatMap { it.findings },
                )
            }
    }

    private fun collectArtifacts(
        convention: AssociatedArtifactConvention,
        context: RenameContext,
    ): Discovery {
        val discoveries = findCandidates(convention, context.source).map { candidate ->
            collectArtifact(convention, context, candidate)
        }
        return mergeArtifacts(discoveries)
    }

    private fun collectArtifact(
        convention: AssociatedArtifactConvention,
        context: RenameContext,
        candidate: Path,
    ): Discovery {
        // Missing candidates are skipped silently, so only artifacts that are present produce
        // changes or findings.
        if (!Files.exists(candidate)) return Discovery.empty()
        // The convention works out the target from the candidate and the source's old and new
        // paths. It is computed before the kind check but is only used afterwards.
        val destination = convention.retarget(candidate, context.source, context.destination)
        // A candidate of the wrong kind, such as a regular file where a DIRECTORY is expected,
        // blocks the rename instead of being moved.
        if (!matchesKind(candidate, convention.kind)) {
            return Discovery(
                findings = listOf(
                    RenameFinding(
                        message = "Associated ${convention.reason.name.lowercase()} ${context.relativePath(candidate)} is not a ${convention.kind.name.lowercase()}.",
                        code = RenameFindingCode.ASSOCIATED_ARTIFACT_WRONG_KIND,
                        severity = RenameFindingSeverity.BLOCKER,
                    ),
                ),
            )
        }
        // An existing destination blocks only when it is a different file. A destination that
        // resolves to the candidate itself is accepted.
        if (Files.exists(destination) && !isSameFile(candidate, destination)) {
            return Discovery(
                findings = listOf(
                    RenameFinding(
                        message = "Destination ${context.relativePath(destination)} for ${convention.reason.name.lowercase()} already exists.",
                        code = RenameFindingCode.DESTINATION_EXISTS,
                        severity = RenameFindingSeverity.BLOCKER,
                    ),
                ),
            )
        }
        // The source is normalized before normalizedPath, so segments such as "." or ".." in
        // candidate paths collapse.
        return Discovery(
            changes = listOf(
                RenamePathChange(
                    kind = convention.kind,
                    reason = convention.reason,
                    sourcePath = context.normalizedPath(candidate.normalize()),
                    destinationPath = context.normalizedPath(destination),
                ),
            ),
        )
    }

    private fun mergeArtifacts(discoveries: List<Discovery>): Discovery {
        return Discovery(
            changes = discoveries.flatMap { it.changes },
            findings = discoveries.flatMap { it.findings },
        )
    }

    private fun findCandidates(convention: AssociatedArtifactConvention, source: Path): List<Path> {
        val candidates = convention.candidatePaths(source)
        // Other naming schemes return every candidate, and collectArtifact drops the missing ones
        // later. For examples directories with candidates [a, b] where only b exists, the result
        // is [b]; if none exist, the result is empty.
        if (convention.naming != ArtifactNaming.EXAMPLES_DIRECTORY) return candidates
        // Only the first existing examples directory is considered
        return candidates.firstOrNull { Files.exists(it) }?.let { listOf(it) }.orEmpty()
    }

    private fun matchesKind(path: Path, kind: RenamePathKind): Boolean {
        return when (kind) {
            RenamePathKind.FILE -> Files.isRegularFile(path)
            RenamePathKind.DIRECTORY -> Files.isDirectory(path)
        }
    }

    private fun isSameFile(path: Path, other: Path): Boolean {
        // Equal normalized paths count as the same without touching the file system.
        if (path.normalize() == other.normalize()) return true
        // Files.isSameFile can throw an IOException. Any failure is treated as different files, so
        // the destination check then blocks.
        return runCatching { Files.isSameFile(path, other) }.getOrDefault(false)
    }

    /**
     * Holds the intermediate result for one candidate or one convention. findings is declared
     * first, so construct it with named arguments.
     */
    private data class Discovery(
        val findings: List<RenameFinding> = emptyList(),
        val changes: List<RenamePathChange> = emptyList(),
    ) {
        companion object {
            fun empty() = Discovery()
        }
    }
}
