/*
 * Builds a graph of same-file $ref links across the root documents and works out which referenced
 * nodes can be removed. Init walks each root document's JSON tree once, recording every textual
 * $ref use site and, when the session resolves it within the same file, its target, caching
 * pointers in resolvedNodes. The lazy inverse map and reachable set are derived from that data on
 * first use. resolvableKeys keeps reachable targets that resolve to a removal edit and whose
 * referrers are all roots or other kept keys.
 */
package io.ralraro.studio.internal.core.studio.reference

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.studio.internal.core.studio.document.edit.DocumentPointer
import io.ralraro.studio.internal.core.studio.document.edit.MutationRange
import io.ralraro.studio.internal.core.studio.document.edit.NodeEdit
import io.ralraro.studio.internal.core.studio.document.edit.NodeMove
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.SourceDocument

internal class ReferenceGraph(
    private val source: WorkspaceSession,
    roots: List<DocumentPointer>,
) {
    /**
     * Keyed by path; if two roots share a path, the later document wins, and resolve only looks up
     * keys in these documents.
     */
    private val documentsByPath = roots.map { it.document }.associateBy { it.identity.path }
    private val rootKeys = roots.mapTo(mutableSetOf(), ::LocalReferenceKey)
    /**
     * Maps each same-file use site to its single target; filled only while init walks the
     * documents.
     */
    private val referenceTargets = mutableMapOf<LocalReferenceKey, LocalReferenceKey>()
    private val resolvedNodes = mutableMapOf<LocalReferenceKey, DocumentPointer>()
    private val documents = mutableSetOf<SourceDocument>()
    /**
     * Lazy so it is built only after init has filled referenceTargets.
     */
    private val referrersByTarget by lazy { invertReferences() }
    private val reachableKeys by lazy { collectReachable(roots) }

    init {
        roots.forEach { root -> resolvedNodes[LocalReferenceKey(root)] = root }
        documentsByPath.values.forEach(::registerDocument)
    }

    /**
     * Cache hits return directly; otherwise the pointer is checked in its document, and only
     * successes are cached, so failures are retried on every call.
     */
    fun resolve(key: LocalReferenceKey): DocumentPointer? =
        resolvedNodes[key] ?: documentsByPath[key.document]
            ?.let { document ->
                when (val result = document.checkPointer(key.pointer)) {
                    is EditResult.Success -> result.value.also { resolved -> resolvedNodes[key] = resolved }
                    is EditResult.Failure -> null
                }
            }

    fun resolvableKeys(): Set<LocalReferenceKey> {
        // Start from reachable targets that resolve and have a removal edit in their parent
        // container.
        var safe = reachableKeys.filterTo(mutableSetOf()) { key ->
            resolve(key).let { resolved -> resolved != null && resolveNode(resolved) != null }
        }
        // Narrow down until every remaining key is referenced only from roots or other remaining keys.
        while (true) {
            val next = safe.filterTo(mutableSetOf()) { key ->
                referrersByTarget[key].orEmpty().all { it in rootKeys || it in safe }
            }
            // The set only shrinks, so this ends; e.g. if A is referenced by root R and by
            // unresolvable B, A drops in round one, then keys referenced only by A drop next.
            if (next == safe) return next
            safe = next
        }
    }

    fun resolveNode(pointer: DocumentPointer): NodeEdit? {
        // The parent pointer; an empty pointer has no parent, so a document root yields null.
        val head = pointer.pointer.head() ?: return null
        return when (val result = pointer.document.checkPointer(head)) {
            is EditResult.Success -> {
                val target = result.value
                // Mapping entries of the parent are tried first, then sequence items, matching on
                // this node's exact pointer.
                pointer.document.elementsAt(target)
                    ?.firstOrNull { it.to.pointer == pointer.pointer }
                    ?.let { NodeEdit.RemoveMappingEntry(it) }
                    ?: pointer.document.declarationsAt(target)
                        ?.firstOrNull { it.start.pointer == pointer.pointer }
                        ?.let { NodeEdit.RemoveSequenceItem(it) }
            }
            is EditResult.Failure -> null
        }
    }

    private fun SourceDocument.elementsAt(pointer: DocumentPointer): List<NodeMove>? =
        when (val result = mappingEntries(pointer)) {
            is EditResult.Success -> result.value
            is EditResult.Failure -> null
        }

    private fun SourceDocument.declarationsAt(pointer: DocumentPointer): List<MutationRange>? =
        when (val result = sequenceItems(pointer)) {
            is EditResult.Success -> result.value
            is EditResult.Failure -> null
        }

    private fun registerDocument(document: SourceDocument) {
        // Each document is walked at most once.
        if (!documents.add(document)) return
        // A document that cannot be converted to JSON contributes no references.
        when (val result = document.toJson(DocumentPointer(document, JsonPointer.empty()))) {
            is EditResult.Success -> visit(document, result.value, JsonPointer.empty())
            is EditResult.Failure -> return
        }
    }

    private fun visit(document: SourceDocument, node: JsonNode, pointer: JsonPointer) {
        when {
            node.isObject -> visitObject(document, node, pointer)
            node.isArray -> visitArray(document, node, pointer)
        }
    }

    private fun visitObject(document: SourceDocument, node: JsonNode, pointer: JsonPointer) {
        val refNode = node["\$ref"]
        if (refNode != null && refNode.isTextual) {
            // The use site is cached even when its target is not found.
            val useSite = DocumentPointer(document, pointer).also { resolvedNodes[LocalReferenceKey(it)] = it }
            val target = when (val result = source.revertMutation(useSite)) {
                is EditResult.Success -> result.value?.target
                is EditResult.Failure -> null
            }
            // Only references that stay within the same file are tracked.
            if (target != null && target.document.identity.path == document.identity.path) {
                resolvedNodes[LocalReferenceKey(target)] = target
                referenceTargets[LocalReferenceKey(useSite)] = LocalReferenceKey(target)
            }
        }
        node.properties().forEach { (key, value) ->
            visit(document, value, pointer.appendProperty(key))
        }
    }

    private fun visitArray(document: SourceDocument, node: JsonNode, pointer: JsonPointer) {
        node.elements().withIndex().forEach { (index, value) ->
            visit(document, value, pointer.appendIndex(index))
        }
    }

    private fun invertReferences(): Map<LocalReferenceKey, List<LocalReferenceKey>> {
        val referrers = mutableMapOf<LocalReferenceKey, MutableList<LocalReferenceKey>>()
        // Several use sites may share one target, so each target collects a list of referrers.
        referenceTargets.forEach { (referrer, target) -> referrers.getOrPut(target) { mutableListOf() }.add(referrer) }
        return referrers
    }

    private fun collectReachable(roots: List<DocumentPointer>): MutableSet<LocalReferenceKey> {
        val collected = mutableSetOf<LocalReferenceKey>()
        val pending = ArrayDeque(roots.map(::LocalReferenceKey))
        while (pending.isNotEmpty()) {
            val referrer = pending.removeFirst()
            // Only the chain of targets is followed: a key that is not itself a use site ends its
            // path, and collected.add stops cycles.
            val target = referenceTargets[referrer] ?: continue
            if (collected.add(target)) pending.addLast(target)
        }
        return collected
    }
}
