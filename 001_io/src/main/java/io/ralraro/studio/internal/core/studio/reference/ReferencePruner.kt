/*
 * Builds removal edits for the nodes that references reachable from the given roots resolve to.
 * prune resolves graph keys to targets and orders them by key pointer length. It skips targets
 * already covered by a planned edit, converts the rest with resolveNode, then drops removals
 * nested under another removal. Coverage and nesting compare JSON Pointer ancestry within one
 * document path.
 */
package io.ralraro.studio.internal.core.studio.reference

import com.fasterxml.jackson.core.JsonPointer

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer
import io.ralraro.studio.internal.core.studio.document.edit.NodeEdit

internal class ReferencePruner(private val resolver: WorkspaceSession) {
    fun prune(roots: List<DocumentPointer>, alreadyPlanned: List<NodeEdit> = emptyList()): List<NodeEdit> {
        if (roots.isEmpty()) return emptyList()

        val graph = ReferenceGraph(resolver, roots)
        val targets = graph.resolvableKeys()
        if (targets.isEmpty()) return emptyList()

        val pointersAndKeys = targets.mapNotNull { key ->
            graph.resolve(key)?.let { key to it }
        }

        // Shallowest keys first; targets already covered by a planned edit are skipped
        val pointers = pointersAndKeys
            .sortedWith(Comparator<Pair<LocalReferenceKey, DocumentPointer>> { (a, _), (b, _) ->
                a.pointer.toString().length.compareTo(b.pointer.toString().length)
            })
            .filterNot { (_, target) -> alreadyPlanned.any { it.matchesNode(target) } }

        // resolveNode can return null, so a target may yield no removal.
        val removals = pointers.mapNotNull { (_, target) -> graph.resolveNode(target) }

        // Drop removals that lie inside another removal of the same document
        return removals.filterNot { removal -> removals.any { it !== removal && it.overlaps(removal) } }
    }

    /**
     * True for the same file when either pointer equals the other or is its ancestor; an edit
     * without a pointer never matches.
     */
    private fun NodeEdit.matchesNode(other: DocumentPointer): Boolean {
        val file = document.identity.path
        if (file != other.document.identity.path) return false
        val path = pointerOf() ?: return false
        return path.isPrefixOf(other.pointer) || other.pointer.isPrefixOf(path)
    }

    private fun NodeEdit.overlaps(other: NodeEdit): Boolean {
        val mine = pointerOf() ?: return false
        val theirs = other.pointerOf() ?: return false
        return document.identity.path == other.document.identity.path && mine.isPrefixOf(theirs)
    }

    /**
     * Only these two removal kinds have a pointer; other edit kinds yield null, so they never
     * cover or overlap anything.
     */
    private fun NodeEdit.pointerOf() = when (this) {
        is NodeEdit.RemoveMappingEntry -> entry.to.pointer
        is NodeEdit.RemoveSequenceItem -> item.start.pointer
        else -> null
    }

    // True when this pointer equals other or is one of its ancestors
    private fun JsonPointer.isPrefixOf(other: JsonPointer): Boolean {
        if (this == other) return true
        var cursor: JsonPointer? = other
        // Walks other's ancestors up to the root; for example, with this=/a and other=/a/b/c, /a/b
        // misses, then /a equals this and the method returns true.
        while (cursor != null && !cursor.matches()) {
            cursor = cursor.head()
            if (cursor == this) return true
        }
        return this.matches() && cursor != null && cursor.matches()
    }
}
