/*
 * Turns a batch of node edits against loaded source documents into per-document text mutations.
 * plan first checks that each edit belongs to a document held here and is internally consistent.
 * It then reduces the edits to footprints, merges identical duplicates, rejects overlapping edits
 * as conflicts and orders what remains. The surviving edits are split by document path and applied
 * in that order to an editor obtained from each document. A document yields a mutation only if
 * some edit actually changed it, and failures come back as Result failures rather than exceptions.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import io.ralraro.studio.internal.core.studio.document.edit.EditResult as Result
import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.studio.internal.core.studio.yamledit.DocumentEditor
import java.nio.file.Path

/**
 * documents maps each path to the exact SourceDocument instance that edits must reference;
 * isApplicable compares by identity, so an equal but different instance is rejected as belonging
 * to another session.
 */
internal class DocumentSource(private val documents: Map<Path, SourceDocument>) {
    fun plan(edits: List<NodeEdit>): Result<List<PlannedDocumentMutation>> {
        // Validation runs over the whole batch before anything is applied, so one bad edit rejects
        // the batch and no document is edited.
        if (edits.any { !isApplicable(it) }) return invalidSourceError()

        // groupBy keeps the order toChanges produced within each document, and toSortedMap handles
        // documents in path order; a path missing from documents turns that entry into an
        // invalid-source failure.
        return when (val result = toChanges(edits)) {
            is Result.Success -> result.value.groupBy { it.document.identity.path }.toSortedMap().map { (path, groupedChanges) ->
                documents[path]?.let { resolveTarget(it, groupedChanges) } ?: invalidSourceError()
            }.combine().map { it.filterNotNull() }
            is Result.Failure -> result
        }
    }

    /**
     * Returns null when every edit was a no-op, so plan drops the document; otherwise the editor's
     * text is paired with the document's path and fingerprint.
     */
    private fun resolveTarget(document: SourceDocument, edits: List<NodeEdit>): Result<PlannedDocumentMutation?> {
        return when (val editorResult = document.edit()) {
            is Result.Success -> {
                val editor = editorResult.value
                when (val applied = edits.anyApplies(editor)) {
                    is Result.Success -> if (!applied.value) Result.Success(null)
                    else editor.toText().map { PlannedDocumentMutation(document.identity.path, document.identity.fingerprint, it) }
                    is Result.Failure -> applied
                }
            }
            is Result.Failure -> editorResult
        }
    }

    /**
     * Applies every edit in order and stops at the first failure; the success value is true when
     * at least one applyChange reported a change, e.g. false, true, false gives true.
     */
    private fun List<NodeEdit>.anyApplies(editor: DocumentEditor): Result<Boolean> {
        var applied = false
        for (edit in this) {
            when (val result = editor.applyChange(edit)) {
                is Result.Failure -> return result
                is Result.Success -> applied = applied || result.value
            }
        }
        return Result.Success(applied)
    }

    private fun toChanges(edits: List<NodeEdit>): Result<List<NodeEdit>> {
        return when (val result = groupChanges(edits.map { it.toFootprint() })) {
            is Result.Success -> {
                val changes = result.value
                // Pairwise check over the merged footprints: replacing /a and /a/b conflicts
                // because /a is a prefix of /a/b, while two identical replaces of /a were already
                // merged into one by groupChanges.
                changes.forEachIndexed { index, change ->
                    changes.drop(index + 1).forEach { other -> if (change.overlaps(other)) return conflictError() }
                }

                // Sequence-item removals run last, grouped per document and sequence, nested
                // sequences before the ones holding them, highest index first. Removing items 1
                // and 3 then deletes 3 before 1; the other order would shift item 3 to index 2 first.
                Result.Success(
                    changes.sortedWith(
                        compareBy(
                            { if (it.operation == OperationType.REMOVE_SEQUENCE_ITEM) 1 else 0 },
                            { it.document.toString() },
                            { if (it.operation == OperationType.REMOVE_SEQUENCE_ITEM) -(it.sequencePointer?.toString()?.length ?: 0) else 0 },
                            { if (it.operation == OperationType.REMOVE_SEQUENCE_ITEM) it.sequencePointer?.toString().orEmpty() else "" },
                            { if (it.operation == OperationType.REMOVE_SEQUENCE_ITEM) -(it.sequenceIndex ?: 0) else 0 },
                        )
                    ).map { it.change }
                )
            }
            is Result.Failure -> result
        }
    }

    private fun groupChanges(footprints: List<ChangeFootprint>): Result<List<ChangeFootprint>> {
        // groupBy keeps first-seen order, so the edit kept from each group is the earliest one in
        // the batch.
        val grouped = footprints.groupBy { Triple(it.document, it.region, it.operation) }
        val changes = mutableListOf<ChangeFootprint>()
        for (group in grouped.values) {
            // Appends to one sequence are split by identity: appends with equal identities must
            // carry equal requests and collapse to one, while appends with distinct identities are
            // all kept.
            if (group.first().operation == OperationType.APPEND_SEQUENCE) {
                for (appends in group.groupBy { it.extractValue() }.values) {
                    val head = appends.first()
                    if (appends.drop(1).any { it.request != head.request }) return conflictError()
                    changes += head
                }
            } else {
                val head = group.first()
                // Other operations on one region must carry identical requests; two replaces of /a
                // with different values are a conflict.
                if (group.drop(1).any { it.request != head.request }) return conflictError()
                changes += group.mergeSequence()
            }
        }
        return Result.Success(changes)
    }

    private fun ChangeFootprint.extractValue(): Any {
        // The cast holds because only APPEND_SEQUENCE groups call this, and toFootprint gives
        // those footprints an AppendRequest.
        val request = request as ChangeRequest.AppendRequest
        return when (val lookup = request.identity) {
            LookupKey.ByValue -> request.value
            is LookupKey.Logical -> lookup
        }
    }

    private fun List<ChangeFootprint>.mergeSequence(): ChangeFootprint {
        // If any duplicate asked to remove its parent once empty, the single kept removal asks for
        // it too.
        val inheritsParentRemoval = any {
            when (val change = it.change) {
                is NodeEdit.RemoveMappingEntry -> change.removeParentIfEmpty
                is NodeEdit.RemoveSequenceItem -> change.removeParentIfEmpty
                else -> false
            }
        }
        val first = first()
        return when (val change = first.change) {
            is NodeEdit.RemoveMappingEntry -> first.copy(change = change.copy(removeParentIfEmpty = inheritsParentRemoval))
            is NodeEdit.RemoveSequenceItem -> first.copy(change = change.copy(removeParentIfEmpty = inheritsParentRemoval))
            else -> first
        }
    }

    /**
     * region is where the edit lands: the new key's pointer for inserts, the sequence for appends,
     * the old entry for renames (with the renamed entry as destination), and the item for sequence
     * removals, which also keep the sequence pointer and offset for ordering.
     */
    private fun NodeEdit.toFootprint(): ChangeFootprint {
        return when (this) {
            is NodeEdit.ReplaceNode -> ChangeFootprint(document.identity.path, node.pointer, OperationType.REPLACE_NODE, this, ChangeRequest.ValueRequest(value))
            is NodeEdit.InsertMappingEntry -> ChangeFootprint(document.identity.path, mapping.pointer.appendProperty(key), OperationType.INSERT_MAPPING_ENTRY, this, ChangeRequest.ValueRequest(value))
            is NodeEdit.AppendSequenceItem -> ChangeFootprint(document.identity.path, sequence.pointer, OperationType.APPEND_SEQUENCE, this, ChangeRequest.AppendRequest(value, identity))
            is NodeEdit.RenameMappingKey -> ChangeFootprint(document.identity.path, entry.to.pointer, OperationType.RENAME_MAPPING_KEY, this, ChangeRequest.KeyRequest(newKey), destination = entry.from.pointer.appendProperty(newKey))
            is NodeEdit.RemoveMappingEntry -> ChangeFootprint(document.identity.path, entry.to.pointer, OperationType.REMOVE_MAPPING_ENTRY, this, ChangeRequest.NoRequest)
            is NodeEdit.RemoveSequenceItem -> ChangeFootprint(document.identity.path, item.start.pointer, OperationType.REMOVE_SEQUENCE_ITEM, this, ChangeRequest.NoRequest, sequenceIndex = item.offset, sequencePointer = item.end.pointer)
        }
    }

    private fun ChangeFootprint.overlaps(other: ChangeFootprint): Boolean {
        if (document != other.document) return false
        if (isAppend && other.isAppend) return false
        // An append conflicts only with an edit at or above its sequence, such as replacing the
        // sequence or its parent; replacing /seq/0 does not block an append to /seq.
        return if (isAppend) other.covers(this)
        else if (other.isAppend) covers(other)
        else regions().any { mine -> other.regions().any { mine.overlaps(it) } }
    }

    private fun ChangeFootprint.covers(other: ChangeFootprint) = region.isPrefixOf(other.region)
    /**
     * A rename contributes both its old and new locations, so renaming onto a key that another
     * edit touches is caught.
     */
    private fun ChangeFootprint.regions() = listOfNotNull(region, destination)
    private fun JsonPointer.overlaps(other: JsonPointer) = isPrefixOf(other) || other.isPrefixOf(this)
    /**
     * Walks up the ancestors of pointer via head() until reaching the empty root pointer, for
     * which Jackson's matches() is true; /a is found after two steps from /a/b/0. The final line
     * makes the root pointer a prefix of every pointer.
     */
    private fun JsonPointer.isPrefixOf(pointer: JsonPointer): Boolean {
        if (this == pointer) return true

        var current: JsonPointer? = pointer
        while (current != null && !current.matches()) {
            current = current.head()
            if (current == this) return true
        }

        return matches() && current?.matches() == true
    }

    /**
     * Beyond the identity check, renames and entry removals need the entry's to pointer to equal
     * its from pointer plus the label, and sequence removals need start to equal end plus the
     * offset index.
     */
    private fun isApplicable(edit: NodeEdit) = documents[edit.document.identity.path] === edit.document && when (edit) {
        is NodeEdit.ReplaceNode -> true
        is NodeEdit.RenameMappingKey -> isRenameValid(edit.entry)
        is NodeEdit.RemoveMappingEntry -> isRenameValid(edit.entry)
        is NodeEdit.RemoveSequenceItem -> isSequenceIndexValid(edit.item)
        is NodeEdit.InsertMappingEntry -> isValid(edit.mapping)
        is NodeEdit.AppendSequenceItem -> isResolvable(edit.sequence)
    }

    /**
     * With end /list and offset 2, start must be /list/2; negative offsets fail.
     */
    private fun isSequenceIndexValid(item: MutationRange) = item.offset >= 0 && item.start.document === item.end.document && item.start.pointer == item.end.pointer.appendIndex(item.offset)
    private fun isResolvable(node: DocumentPointer) = when (node.document.checkPointer(node.pointer)) {
        is Result.Success -> true
        is Result.Failure -> false
    }
    private fun isValid(node: DocumentPointer) = node.document.isMapping(node)
    private fun isRenameValid(entry: NodeMove) = entry.to.document === entry.from.document && entry.to.pointer == entry.from.pointer.appendProperty(entry.label)
    private fun <T> invalidSourceError(): Result<T> = Result.failure(ErrorCode.INVALID_SOURCE, "Node or document belongs to another session.")
    private fun <T> conflictError(): Result<T> = Result.failure(ErrorCode.CONFLICT, "Multiple different changes target the same document location.")

    /**
     * Pairs an edit with the location data used for conflict checks and ordering; request is what
     * duplicate edits on one region must agree on.
     */
    private data class ChangeFootprint(
        val document: Path,
        val region: JsonPointer,
        val operation: OperationType,
        val change: NodeEdit,
        val request: ChangeRequest,
        val sequenceIndex: Int? = null,
        val destination: JsonPointer? = null,
        val sequencePointer: JsonPointer? = null,
    ) {
        val isAppend: Boolean
            get() = operation == OperationType.APPEND_SEQUENCE
    }

    /**
     * Requests are compared with data-class equality when deciding whether duplicates conflict.
     */
    private sealed interface ChangeRequest {
        data object NoRequest : ChangeRequest {
            override fun toString() = "None"
        }

        data class ValueRequest(val value: JsonNode) : ChangeRequest {
            override fun toString() = "Value(value=$value)"
        }

        data class AppendRequest(val value: JsonNode, val identity: LookupKey) : ChangeRequest {
            override fun toString() = "Append(value=$value, identity=$identity)"
        }

        data class KeyRequest(val value: String) : ChangeRequest {
            override fun toString() = "Key(value=$value)"
        }
    }

    /**
     * The operation is part of the grouping key, so different operations on one location are never
     * merged and are left to the overlap check.
     */
    private enum class OperationType {
        REPLACE_NODE,
        APPEND_SEQUENCE,
        RENAME_MAPPING_KEY,
        INSERT_MAPPING_ENTRY,
        REMOVE_MAPPING_ENTRY,
        REMOVE_SEQUENCE_ITEM,
    }
}
