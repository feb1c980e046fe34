/*
 * Appends to and removes from YAML sequences located by JSON pointer, changing the tree in place.
 * Both operations return the same root they were given. Each first resolves its pointer and
 * requires a SequenceNode there; anything else gives INVALID_SOURCE. addItem converts the JSON
 * value into a node in the document format and adds it at the end. removeItem deletes the item at
 * the range offset. When asked, it then detaches the sequence from its parent once the sequence
 * becomes empty.
 */
package io.ralraro.studio.internal.core.studio.yamledit

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.studio.internal.core.studio.document.edit.DocumentPresentation
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.MutationRange
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.serialization.DocumentSerializer
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.SequenceNode

internal class SequenceEditor(
    private val pointerResolver: NodePathResolver,
    private val document: DocumentPresentation,
) {

    fun addItem(
        node: Node,
        pointer: JsonPointer,
        value: JsonNode,
    ): EditResult<DocumentEditResult> {
        return resolveSequence(node, pointer).let { result ->
            when (result) {
                is EditResult.Success -> {
                    val sequence = result.value
                    when (val valueResult = DocumentSerializer.fromJsonNode(value, document.format)) {
                        is EditResult.Success -> {
                            // No position is taken, so the new item always goes after the existing
                            // ones.
                            sequence.value.add(valueResult.value)
                            val resultValue = DocumentEditResult(node)
                            EditResult.Success(resultValue)
                        }
                        is EditResult.Failure -> valueResult
                    }
                }
                is EditResult.Failure -> result
            }
        }
    }

    fun removeItem(
        node: Node,
        range: MutationRange,
        removeParentIfEmpty: Boolean = false,
    ): EditResult<DocumentEditResult> {
        // The sequence is found through the range's end pointer, and offset is the index removed.
        // The not-found message reports the start pointer instead.
        return resolveSequence(node, range.end.pointer).let { result ->
            when (result) {
                is EditResult.Success -> {
                    val sequence = result.value
                    // For a two-item sequence, offsets 0 and 1 are removed and 2 gives NOT_FOUND.
                    // An empty sequence never passes this check.
                    if (range.offset !in sequence.value.indices) {
                        notFound(range.start.pointer)
                    } else {
                        sequence.value.removeAt(range.offset)
                        // removeReference runs only after the item is gone. If it fails, that
                        // failure is returned while the item stays removed from the tree.
                        if (removeParentIfEmpty && sequence.value.isEmpty()) {
                            when (val removeResult = removeReference(node, range.end.pointer, sequence)) {
                                is EditResult.Failure -> return removeResult
                                is EditResult.Success -> Unit
                            }
                        }

                        EditResult.Success(DocumentEditResult(node))
                    }
                }
                is EditResult.Failure -> result
            }
        }
    }

    // Detaches the now empty sequence from the collection that holds it.
    private fun removeReference(
        node: Node,
        pointer: JsonPointer,
        target: SequenceNode,
    ): EditResult<Unit> {
        // An empty pointer has no head, because the sequence is the root. There is no parent to
        // detach it from, so the empty sequence stays and this counts as success.
        val parentPointer = pointer.head() ?: return EditResult.Success(Unit)

        return when (val parentResult = pointerResolver.resolve(node, parentPointer)) {
            is EditResult.Success -> {
                val parent = parentResult.value
                // Matching uses identity (===), so only entries holding this exact node are
                // dropped; an equal-looking empty sequence elsewhere is kept. A mapping loses the
                // whole key/value pair. A parent of any other node type is left as is.
                when (parent) {
                    is MappingNode -> parent.value = parent.value.filter { it.valueNode !== target }
                    is SequenceNode -> parent.value.removeAll { it === target }
                    else -> Unit
                }

                EditResult.Success(Unit)
            }
            is EditResult.Failure -> parentResult
        }
    }

    private fun resolveSequence(
        node: Node,
        pointer: JsonPointer,
    ): EditResult<SequenceNode> {
        // Resolver failures pass through unchanged. A resolved node that is not a sequence becomes
        // INVALID_SOURCE.
        return pointerResolver.resolve(node, pointer).let { result ->
            when (result) {
                is EditResult.Success -> {
                    val value = result.value
                    if (value !is SequenceNode) {
                        invalidSource("Sequence item does not belong to a sequence node.")
                    } else {
                        EditResult.Success(value)
                    }
                }
                is EditResult.Failure -> result
            }
        }
    }

    /**
     * The message reports the pointer it is given, which removeItem takes from the range start.
     */
    private fun <T> notFound(pointer: JsonPointer): EditResult<T> {
        return EditResult.factory.failure(ErrorCode.NOT_FOUND, "Sequence item not found at $pointer.")
    }

    private fun <T> invalidSource(message: String): EditResult<T> {
        return EditResult.factory.failure(ErrorCode.INVALID_SOURCE, message)
    }
}
