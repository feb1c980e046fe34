/*
 * Replaces the node at a JSON pointer with a new node built from a JSON value. replace first
 * resolves the target, so a missing path fails before any conversion. It then converts the value
 * into the document format and builds the replacement from the old target and the converted value.
 * replaceNode treats the root pointer as a whole-document swap. Otherwise it resolves the parent
 * pointer: mapping parents are delegated to the mapping editor, and sequence parents have one slot
 * overwritten in place. Any failure from resolution, conversion or index checks is passed through
 * unchanged.
 */
package io.ralraro.studio.internal.core.studio.yamledit

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.studio.internal.core.studio.document.edit.DocumentPresentation
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.serialization.DocumentSerializer
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.SequenceNode

internal class ReplaceEditor(
    private val document: DocumentPresentation,
    private val mappingEditor: YamlNodeEditor,
    private val pointerResolver: NodePathResolver,
) {

    fun replace(
        node: Node,
        pointer: JsonPointer,
        value: JsonNode,
    ): EditResult<DocumentEditResult> {
        return when (val nodeResult = resolve(node, pointer)) {
            is EditResult.Success -> {
                val target = nodeResult.value
                when (val valueResult = DocumentSerializer.fromJsonNode(value, document.format)) {
                    is EditResult.Success -> {
                        // The resolved target is passed in as well as the converted value, so both
                        // feed the node that is actually stored.
                        val replacement = DocumentSerializer.createNode(target, valueResult.value, document.format)
                        replaceNode(node, pointer, replacement)
                    }
                    is EditResult.Failure -> valueResult
                }
            }
            is EditResult.Failure -> nodeResult
        }
    }

    private fun replaceNode(
        parent: Node,
        pointer: JsonPointer,
        replacement: Node,
    ): EditResult<DocumentEditResult> {
        // An empty pointer addresses the document root, so the replacement itself becomes the new
        // root instead of being placed in a parent.
        if (pointer.matches()) {
            return EditResult.Success(DocumentEditResult(replacement))
        }

        // For "/items/2" the parent pointer is "/items" and the final segment is "2". For a single
        // segment such as "/a", the parent is the empty pointer, meaning the root.
        val parentPointer = pointer.head() ?: JsonPointer.empty()
        return when (val parentResult = resolve(parent, parentPointer)) {
            is EditResult.Success -> {
                val node = parentResult.value
                val segment = pointer.last() ?: return invalidSource("Replacement pointer has no final segment.")

                // The final segment's property text is used for both collection kinds. A sequence
                // index therefore arrives here as a string like "2" and is parsed later.
                when (val key = segment.matchingProperty) {
                    null -> invalidSource("Replacement pointer has no final segment.")
                    else -> when (node) {
                        is MappingNode -> mappingEditor.replaceMappingValue(parent, key, replacement, node, pointer)
                        is SequenceNode -> replaceSequenceItem(parent, key, replacement, node, pointer)
                        else -> invalidSource("Replacement parent is not a collection.")
                    }
                }
            }
            is EditResult.Failure -> parentResult
        }
    }

    private fun replaceSequenceItem(
        parent: Node,
        key: String,
        replacement: Node,
        sequence: SequenceNode,
        pointer: JsonPointer,
    ): EditResult<DocumentEditResult> {
        return when (val indexResult = findSequenceIndex(sequence, key, pointer)) {
            is EditResult.Success -> {
                // The slot is overwritten in place. The returned root is the unchanged top-level
                // node passed into replaceNode.
                sequence.value[indexResult.value] = replacement
                EditResult.Success(DocumentEditResult(parent))
            }
            is EditResult.Failure -> indexResult
        }
    }

    private fun findSequenceIndex(
        sequence: SequenceNode,
        key: String,
        pointer: JsonPointer,
    ): EditResult<Int> {
        // For a three-item sequence, "2" succeeds. "3", "-1" and the append marker "-" all give
        // NOT_FOUND, because a non-number parses to null.
        val index = key.toIntOrNull()
        if (index == null || index < 0 || index >= sequence.value.size) {
            return EditResult.factory.failure(ErrorCode.NOT_FOUND, "Sequence item not found at $pointer.")
        }
        return EditResult.Success(index)
    }

    private fun resolve(node: Node, pointer: JsonPointer): EditResult<Node> {
        return pointerResolver.resolve(node, pointer)
    }

    private fun <T> invalidSource(message: String): EditResult<T> {
        return EditResult.factory.failure(ErrorCode.INVALID_SOURCE, message)
    }
}
