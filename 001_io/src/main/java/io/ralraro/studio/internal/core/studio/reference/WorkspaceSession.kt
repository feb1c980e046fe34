/*
 * Loads source documents for one workspace, caches each under its real path, and resolves pointers
 * and references in them through a ReferenceResolver that loads further documents via
 * openDocument. Each method that takes a node or document first checks, by object identity, that
 * its document is the one cached here; fileContents and writeChanges instead check that the plan
 * carries this session's owner token. commit passes node edits to a DocumentSource built from a
 * snapshot of the cache and merges duplicate physical mutations, then stamps the result with the
 * token. Documents must be opened here before they can be resolved or planned, and only a plan
 * from commit can be read or written.
 */
package io.ralraro.studio.internal.core.studio.reference

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.cache.CacheLocation
import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer
import io.ralraro.studio.internal.core.studio.document.edit.DocumentSource
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.NodeEdit
import io.ralraro.studio.internal.core.studio.document.edit.PointerUtils
import io.ralraro.studio.internal.core.studio.document.edit.RenameExecutor
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.SourceDocument
import io.ralraro.studio.internal.core.studio.prepared.rename.FileMutation
import io.ralraro.studio.internal.core.studio.prepared.rename.PlannedPhysicalMutation
import io.ralraro.studio.internal.core.studio.fileops.safe.SpecificationRenamer
import java.io.IOException
import java.nio.file.Path

class WorkspaceSession internal constructor(
    rootPath: Path,
    private val mode: CacheLocation = CacheLocation.local,
    private val store: RenameExecutor = RenameExecutor(SpecificationRenamer(mode = mode))
) {
    /**
     * toRealPath needs the root to exist, or construction throws IOException; resolveInWorkspace
     * compares candidate paths against this canonical form.
     */
    private val rootPath = rootPath.toRealPath()
    /**
     * Compared by reference only, so a plan from another session is rejected even when its
     * contents are equal.
     */
    private val ownerToken = Any()
    /**
     * Keyed by real path and never evicted. The identity checks treat any document not obtained
     * through openDocument as foreign.
     */
    private val documentCache = linkedMapOf<Path, SourceDocument>()
    /**
     * Passing openDocument as the loader means documents reached by following references land in
     * this cache and pass the identity checks.
     */
    private val engine = ReferenceResolver(this.rootPath, mode, ::openDocument)

    fun openDocument(path: Path): EditResult<SourceDocument> {
        val resolvedPath = resolveInWorkspace(path)
            ?: return EditResult.factory.failure(ErrorCode.NOT_FOUND, "Source file '$path' is outside the workspace, does not exist or is not accessible.")
        // "a.yaml" and "./a.yaml" normalize to one real path, so both calls return the same
        // instance.
        val cached = documentCache[resolvedPath]
        if (cached != null) return EditResult.Success(cached)

        return when (val loaded = SourceDocument.read(resolvedPath)) {
            is EditResult.Success -> {
                // Only successful reads are cached, so a failed read is tried again on the next
                // call.
                documentCache[resolvedPath] = loaded.value
                loaded
            }
            is EditResult.Failure -> loaded
        }
    }

    fun applyMutation(node: DocumentPointer): EditResult<ResolvedReference?> {
        // The node's document must be the very object cached for its path. A document with the
        // same path from another session fails with INVALID_SOURCE.
        if (documentCache[node.document.identity.path] !== node.document) return foreignSessionError()
        return engine.resolveChain(node)
    }

    fun revertMutation(node: DocumentPointer): EditResult<ResolvedReference?> {
        if (documentCache[node.document.identity.path] !== node.document) return foreignSessionError()
        // Unlike applyMutation, this calls resolve rather than resolveChain.
        return engine.resolve(node)
    }

    fun buildPlan(node: DocumentPointer, exceptions: List<DocumentPointer> = emptyList()): EditResult<ResolvedDocumentNode> {
        if (documentCache[node.document.identity.path] !== node.document) return foreignSessionError()
        return when (val resolved = engine.resolveChain(node)) {
            is EditResult.Failure -> resolved
            is EditResult.Success -> {
                val reference = resolved.value
                // With no reference, the node itself is exposed; otherwise the reference target
                // is.
                val exposed = reference?.target ?: node
                // The context grows: the caller's exceptions come first, then the reference's
                // context; orEmpty covers a null reference.
                EditResult.Success(ResolvedDocumentNode(exposed, exceptions + reference?.referenceContext.orEmpty()))
            }
        }
    }

    fun planFromPointerText(document: SourceDocument, pointer: String): EditResult<ResolvedDocumentNode> {
        return when (val parsed = PointerUtils.parsePointer(pointer)) {
            is EditResult.Failure -> parsed
            is EditResult.Success -> planForPointer(document, parsed.value)
        }
    }


    fun planForPointer(document: SourceDocument, pointer: JsonPointer): EditResult<ResolvedDocumentNode> {
        if (documentCache[document.identity.path] !== document) return foreignSessionError()
        // The walk starts at the document root with an empty context.
        return resolvePlanPointer(ResolvedDocumentNode(document.rootPointer, emptyList()), pointer)
    }

    private fun resolvePlanPointer(current: ResolvedDocumentNode, pointer: JsonPointer): EditResult<ResolvedDocumentNode> {
        // Once the pointer is used up, the last node still goes through buildPlan, so a reference
        // sitting at the end of the path is followed too.
        if (pointer.matches()) return buildPlan(current.node, current.referenceContext)

        val segment = pointer.matchingProperty ?: return EditResult.factory.failure(ErrorCode.INVALID_SOURCE, "Pointer segment could not be read.")
        val tail = pointer.tail() ?: JsonPointer.empty()
        // First tries the segment as a literal child of the current node.
        val direct = current.node.document.checkPointer(current.node.pointer.appendProperty(segment))
        return when (direct) {
            is EditResult.Success -> resolvePlanPointer(ResolvedDocumentNode(direct.value, current.referenceContext), tail)
            is EditResult.Failure -> {
                // Only NOT_FOUND leads to following a reference; any other error is returned
                // unchanged.
                if (direct.error.code != ErrorCode.NOT_FOUND) return direct
                // Follow the reference at the current node and retry the same pointer from its target.
                when (val exposed = buildPlan(current.node, current.referenceContext)) {
                    is EditResult.Failure -> exposed
                    is EditResult.Success -> {
                        // Getting back the same node and an equal context means there was no
                        // reference to follow, so the original NOT_FOUND is returned. Without this
                        // check the retry below would recurse forever.
                        if (exposed.value.node === current.node && exposed.value.referenceContext == current.referenceContext) {
                            direct
                        } else {
                            // Retries the whole remaining pointer, not its tail, from the
                            // reference target.
                            resolvePlanPointer(exposed.value, pointer)
                        }
                    }
                }
            }
        }
    }

    fun commit(edits: List<NodeEdit>, physicalMutations: List<PlannedPhysicalMutation> = emptyList()): EditResult<ResolvedReferences> {
        // Mutations are merged before any edit is planned, so a CONFLICT fails before the edits
        // are planned.
        val orderedMutations = when (val resolved = orderMutations(physicalMutations)) {
            is EditResult.Failure -> return resolved
            is EditResult.Success -> resolved.value
        }
        // toMap copies the cache, so planning does not touch the cached entries.
        val updatedDocuments = when (val applied = DocumentSource(documentCache.toMap()).plan(edits)) {
            is EditResult.Failure -> return applied
            is EditResult.Success -> applied.value
        }

        return EditResult.Success(ResolvedReferences(ownerToken, updatedDocuments, orderedMutations))
    }

    fun fileContents(plan: ResolvedReferences): EditResult<Map<Path, String>> {
        if (!isOwnedBySession(plan)) return foreignSessionError()
        return EditResult.Success(plan.entries.associate { it.identity to it.source })
    }

    fun writeChanges(plan: ResolvedReferences): EditResult<Unit> {
        if (!isOwnedBySession(plan)) return foreignSessionError()
        // The executor works against the canonical root.
        return store.execute(rootPath, plan)
    }

    private fun isOwnedBySession(plan: ResolvedReferences): Boolean {
        return plan.source === ownerToken
    }

    private fun resolveInWorkspace(path: Path): Path? {
        return try {
            // Relative paths are taken from the workspace root.
            val absolutePath = if (path.isAbsolute) path else rootPath.resolve(path)
            // A missing file makes toRealPath throw IOException, which turns into null and so a
            // NOT_FOUND failure in openDocument.
            val normalizedPath = absolutePath.normalize().toRealPath()
            // Paths outside the workspace root are only accepted in local mode.
            if (mode != CacheLocation.local && !normalizedPath.startsWith(rootPath)) {
                null
            } else {
                normalizedPath
            }
        } catch (e: IOException) {
            logger.debug(e, "Failed to resolve canonical path for $path")
            null
        } catch (e: SecurityException) {
            logger.debug(e, "Failed to resolve canonical path for $path")
            null
        }
    }

    private fun orderMutations(mutations: List<PlannedPhysicalMutation>): EditResult<List<PlannedPhysicalMutation>> {
        // Several mutations on one path are merged into one entry.
        val mutationsByPath = mutations.groupBy { it.mutation.path }
        val selectedMutations = mutationsByPath.toSortedMap().map { (path, pathMutations) ->
            // Per path, keep the first mutation of the earliest phase.
            val selected = pathMutations.reduce { selected, candidate ->
                if (candidate.phase.ordinal < selected.phase.ordinal) candidate else selected
            }
            // For example, two CreateFile mutations on the same path with equal content keep one
            // entry; different content fails with CONFLICT.
            if (pathMutations.any { it !== selected && selected.conflictsWith(it) }) {
                return EditResult.factory.failure(ErrorCode.CONFLICT, "Multiple incompatible physical mutations target '$path'.")
            }
            selected
        }

        // Final order is by phase, then by path text, so the result does not depend on input
        // order.
        return EditResult.Success(selectedMutations.sortedWith(compareBy({ it.phase.ordinal }, { it.mutation.path.toString() })))
    }

    private fun PlannedPhysicalMutation.conflictsWith(other: PlannedPhysicalMutation): Boolean {
        return when (val expected = mutation) {
            is FileMutation.CreateFile -> {
                val actual = other.mutation as? FileMutation.CreateFile
                // A CreateFile compared with a DeleteFile casts to null, so it conflicts whenever
                // the expected content is non-null.
                actual?.content != expected.content
            }
            is FileMutation.DeleteFile -> {
                val actual = other.mutation as? FileMutation.DeleteFile
                // DeleteFile mutations agree only when their expected fingerprints are equal.
                actual?.expectedFingerprint != expected.expectedFingerprint
            }
        }
    }

    /**
     * Generic so that each caller can return it as its own result type.
     */
    private fun <T> foreignSessionError(): EditResult<T> {
        return EditResult.factory.failure(ErrorCode.INVALID_SOURCE, "Node or plan belongs to another session.")
    }
}
