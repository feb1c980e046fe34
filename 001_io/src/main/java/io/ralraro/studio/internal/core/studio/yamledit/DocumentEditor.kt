/*
 * Keeps one parsed YAML node tree for a source document, applies node edits to it, and turns it
 * back into text. create parses the source text into the starting root. applyChange checks that
 * the edit targets this document's path, then dispatches it by kind to the replace, mapping or
 * sequence editor. On success it stores the root that editor returns. All three editors share one
 * path resolver and the document presentation. The writer used by toText is built lazily, on first
 * serialization, from the first-parsed root and the original source text.
 */
package io.ralraro.studio.internal.core.studio.yamledit

import io.ralraro.studio.internal.core.studio.document.edit.DocumentIdentity
import io.ralraro.studio.internal.core.studio.document.edit.DocumentPresentation
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.NodeEdit
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.edit.SourceDocument
import io.ralraro.studio.internal.core.studio.document.serialization.DocumentSerializer
import io.ralraro.studio.internal.core.studio.document.serialization.NodeWriter
import org.yaml.snakeyaml.nodes.Node

class DocumentEditor(
    private var root: Node,
    private val documentId: DocumentIdentity,
    private val document: DocumentPresentation,
    private val schemaLazy: Lazy<NodeWriter>,
) {
    private val pointerResolver = NodePathResolver()
    private val mappingEditor = YamlNodeEditor(document, pointerResolver)
    private val sequenceEditor = SequenceEditor(pointerResolver, document)
    private val replaceEditor = ReplaceEditor(document, mappingEditor, pointerResolver)

    /**
     * Only the identity path is compared. A mismatch yields INVALID_SOURCE and leaves the tree
     * untouched. The Boolean in a success is the editor's changed flag.
     */
    fun applyChange(edit: NodeEdit): EditResult<Boolean> {
        return when {
            edit.document.identity.path != documentId.path ->
                EditResult.factory.failure(ErrorCode.INVALID_SOURCE, "Change belongs to another document.")

            else -> when (val result = applyEdit(root, edit)) {
                is EditResult.Success -> {
                    // A replace at the root pointer returns a brand-new root node, so the field
                    // must be reassigned rather than relying on in-place mutation.
                    root = result.value.root
                    EditResult.Success(result.value.changed)
                }

                is EditResult.Failure -> result
            }
        }
    }

    private fun applyEdit(
        node: Node,
        edit: NodeEdit,
    ): EditResult<DocumentEditResult> {
        // Rename passes the entry label as the old key along with the entry's from pointer. The
        // two removals pass the whole entry or item range plus the removeParentIfEmpty flag, so
        // those editors locate the containing collection themselves.
        return when (edit) {
            is NodeEdit.ReplaceNode -> replaceEditor.replace(node, edit.node.pointer, edit.value)
            is NodeEdit.InsertMappingEntry -> mappingEditor.addMappingEntry(node, edit.mapping.pointer, edit.key, edit.value)
            is NodeEdit.AppendSequenceItem -> sequenceEditor.addItem(node, edit.sequence.pointer, edit.value)
            is NodeEdit.RenameMappingKey -> mappingEditor.renameMappingKey(node, edit.entry.label, edit.newKey, edit.entry.from.pointer)
            is NodeEdit.RemoveMappingEntry -> mappingEditor.removeMappingEntry(node, edit.entry, edit.removeParentIfEmpty)
            is NodeEdit.RemoveSequenceItem -> sequenceEditor.removeItem(node, edit.item, edit.removeParentIfEmpty)
        }
    }

    fun toText(): EditResult<String> {
        // The first call forces the lazy writer to be created; later calls reuse that same writer.
        return DocumentSerializer.serialize(root, schemaLazy.value)
    }

    companion object Factory {
        /**
         * A parse failure is returned as is, and no editor is created.
         */
        fun create(source: SourceDocument): EditResult<DocumentEditor> {
            return DocumentSerializer.readDocument(source.text).let { result ->
                when (result) {
                    is EditResult.Success -> EditResult.Success(
                        DocumentEditor(result.value, source.identity, source.presentation, lazy { loadSchema(result.value, source) })
                    )

                    is EditResult.Failure -> result
                }
            }
        }

        private fun loadSchema(root: Node, source: SourceDocument): NodeWriter {
            return DocumentSerializer.createWriter(root, source.text, source.presentation.format)
        }
    }
}
