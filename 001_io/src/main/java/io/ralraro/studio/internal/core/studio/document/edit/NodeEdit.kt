/*
 * Models a single change to a source document as one of six sealed cases, each exposing the
 * document it targets through document. Every case derives that value from the pointer, move or
 * range it wraps, so callers can group or route edits by document without matching on the case.
 * The two mapping-entry cases take a NodeMove, whose document always comes from its from pointer.
 */
package io.ralraro.studio.internal.core.studio.document.edit

import com.fasterxml.jackson.databind.JsonNode

sealed interface NodeEdit {
    val document: SourceDocument

    data class ReplaceNode(
        val node: DocumentPointer,
        val value: JsonNode,
    ) : NodeEdit {
        override val document: SourceDocument get() = node.document
    }

    data class InsertMappingEntry(
        val mapping: DocumentPointer,
        val key: String,
        val value: JsonNode,
    ) : NodeEdit {
        override val document: SourceDocument get() = mapping.document
    }

    /**
     * When no identity is given, it defaults to LookupKey.ByValue.
     */
    data class AppendSequenceItem(
        val sequence: DocumentPointer,
        val value: JsonNode,
        val identity: LookupKey = LookupKey.ByValue,
    ) : NodeEdit {
        override val document: SourceDocument get() = sequence.document
    }

    /**
     * The document resolves through entry.from, because NodeMove.document reads only that pointer.
     */
    data class RenameMappingKey(
        val entry: NodeMove,
        val newKey: String,
    ) : NodeEdit {
        override val document: SourceDocument get() = entry.document
    }

    data class RemoveMappingEntry(
        val entry: NodeMove,
        val removeParentIfEmpty: Boolean = false,
    ) : NodeEdit {
        override val document: SourceDocument get() = entry.document
    }

    data class RemoveSequenceItem(
        val item: MutationRange,
        val removeParentIfEmpty: Boolean = false,
    ) : NodeEdit {
        /**
         * Taken from the item's end pointer, unlike the other cases.
         */
        override val document: SourceDocument get() = item.endView
    }
}
