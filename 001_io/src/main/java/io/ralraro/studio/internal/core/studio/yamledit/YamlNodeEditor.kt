/*
 * Applies in-place edits to mapping nodes of a SnakeYAML tree: it renames a key, replaces a value,
 * adds an entry, or removes one and can optionally prune a mapping left empty. Each edit that
 * takes a pointer first locates its mapping through NodePathResolver. It then finds the entry by
 * scalar key text, failing with NOT_FOUND or CONFLICT when the key is missing or repeated. Edits
 * change nodes reachable from root and return that same root in a DocumentEditResult. New key
 * scalars and converted values use the format from the shared DocumentPresentation.
 */
package io.ralraro.studio.internal.core.studio.yamledit

import com.fasterxml.jackson.core.JsonPointer
import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.studio.internal.core.studio.document.edit.DocumentPresentation
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.NodeMove
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import io.ralraro.studio.internal.core.studio.document.serialization.DocumentSerializer
import io.ralraro.studio.internal.core.studio.document.serialization.YamlNodeBuilder
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

internal class YamlNodeEditor(
    private val context: DocumentPresentation,
    private val resolver: NodePathResolver,
) {
    fun renameMappingKey(
        root: Node,
        oldKey: String,
        newKey: String,
        pointer: JsonPointer,
    ): EditResult<DocumentEditResult> {
        // The key check runs before any lookup, so a rejected name never reaches the tree.
        when (val keyCheck = requireSafeKey(newKey)) {
            is EditResult.Success -> Unit
            is EditResult.Failure -> return keyCheck
        }
        // Two lookups must both succeed: the pointer must lead to a mapping, and oldKey must occur
        // in it exactly once.
        return when (val mapping = findMappingNode(root, pointer)) {
            is EditResult.Success -> when (val tuple = mapping.value.findTupleByKey(pointer, oldKey)) {
                is EditResult.Success -> renameTupleKey(root, oldKey, newKey, tuple.value, mapping.value)
                is EditResult.Failure -> tuple
            }
            is EditResult.Failure -> mapping
        }
    }

    /**
     * The mapping is passed in rather than resolved here; pointer is used only in failure
     * messages.
     */
    fun replaceMappingValue(
        root: Node,
        key: String,
        newValue: Node,
        mapping: MappingNode,
        pointer: JsonPointer,
    ): EditResult<DocumentEditResult> =
        when (val tuple = mapping.findUniqueTupleByKey(key, pointer)) {
            is EditResult.Success -> {
                val targetTuple = tuple.value
                // The list is rebuilt instead of edited in place. Matching by identity swaps only
                // the found tuple, so the entry keeps its position and its key node.
                mapping.value = mapping.value
                    .map { if (it === targetTuple) NodeTuple(it.keyNode, newValue) else it }
                EditResult.Success(DocumentEditResult(root))
            }
            is EditResult.Failure -> tuple
        }

    fun addMappingEntry(
        root: Node,
        pointer: JsonPointer,
        key: String,
        value: JsonNode,
    ): EditResult<DocumentEditResult> {
        if (DocumentSerializer.isValidJson(key)) {
            return error(
                ErrorCode.UNSUPPORTED_SOURCE,
                "Mapping key is blank or contains an unsafe control character.",
            )
        }

        return when (val mapping = findMappingNode(root, pointer)) {
            is EditResult.Success -> {
                val node = mapping.value
                // Existing keys are compared before the value is converted, so a duplicate fails
                // with CONFLICT without building any nodes.
                if (node.value.any { (it.keyNode as? ScalarNode)?.value == key }) {
                    return error(ErrorCode.CONFLICT, "Mapping already contains key '$key'.")
                }
                when (val converted = DocumentSerializer.fromJsonNode(value, context.format)) {
                    is EditResult.Success -> {
                        // The new entry is appended after all existing ones, and its key becomes a
                        // scalar in the document's format.
                        node.value = node.value +
                            NodeTuple(YamlNodeBuilder.scalarOf(key, context.format), converted.value)
                        EditResult.Success(DocumentEditResult(root))
                    }
                    is EditResult.Failure -> converted
                }
            }
            is EditResult.Failure -> mapping
        }
    }

    /**
     * The mapping comes from nodeMove.from.pointer and the entry from nodeMove.label. With
     * pruneEmpty set, removing the last entry also detaches the mapping from its parent. The entry
     * stays removed even if that pruning then fails.
     */
    fun removeMappingEntry(root: Node, nodeMove: NodeMove, pruneEmpty: Boolean = false): EditResult<DocumentEditResult> {
        return when (val mapping = findMappingNode(root, nodeMove.from.pointer)) {
            is EditResult.Success -> when (val tuple = mapping.value.findTupleByKey(nodeMove.from.pointer, nodeMove.label)) {
                is EditResult.Success -> {
                    val targetTuple = tuple.value
                    mapping.value.value = mapping.value.value.filterNot { it === targetTuple }
                    if (pruneEmpty && mapping.value.value.isEmpty()) {
                        when (val pruned = pruneEmptyParent(root, nodeMove, mapping.value)) {
                            is EditResult.Success -> Unit
                            is EditResult.Failure -> return pruned
                        }
                    }
                    EditResult.Success(DocumentEditResult(root))
                }
                is EditResult.Failure -> tuple
            }
            is EditResult.Failure -> mapping
        }
    }

    private fun requireSafeKey(key: String): EditResult<Unit> =
        if (DocumentSerializer.isValidJson(key)) {
            error(ErrorCode.UNSUPPORTED_SOURCE, "Mapping key is blank or contains an unsafe control character.")
        } else {
            EditResult.Success(Unit)
        }

    /**
     * Resolution failures pass through unchanged. A node that is found but is not a mapping
     * becomes INVALID_SOURCE, which is what an edit aimed at a sequence or a scalar gets.
     */
    private fun findMappingNode(root: Node, pointer: JsonPointer): EditResult<MappingNode> =
        when (val node = resolveNode(root, pointer)) {
            is EditResult.Success -> when (val mapping = node.value) {
                is MappingNode -> EditResult.Success(mapping)
                else -> error(ErrorCode.INVALID_SOURCE, "Mapping entry does not belong to a mapping node.")
            }
            is EditResult.Failure -> node
        }

    private fun resolveNode(root: Node, pointer: JsonPointer): EditResult<Node> =
        resolver.resolve(root, pointer)

    /**
     * Unlike findUniqueTupleByKey, this reports a missing key at the pointer extended by the key,
     * for example /spec/name instead of /spec.
     */
    private fun MappingNode.findTupleByKey(pointer: JsonPointer, key: String): EditResult<NodeTuple> =
        value.filter { (it.keyNode as? ScalarNode)?.value == key }.let { matches ->
            when {
                matches.isEmpty() -> notFound(pointer.appendProperty(key))
                matches.size > 1 -> error(
                    ErrorCode.CONFLICT,
                    "The original mapping key is ambiguous, found ${matches.size} matches.",
                )
                else -> EditResult.Success(matches.single())
            }
        }

    private fun MappingNode.findUniqueTupleByKey(
        key: String,
        pointer: JsonPointer,
    ): EditResult<NodeTuple> =
        value.filter { (it.keyNode as? ScalarNode)?.value == key }.let { matches ->
            when {
                matches.isEmpty() -> notFound(pointer)
                matches.size > 1 -> error(ErrorCode.CONFLICT, "Mapping path is ambiguous at $pointer.")
                else -> EditResult.Success(matches.single())
            }
        }

    private fun withReplacedKey(
        tuple: NodeTuple,
        targetTuple: NodeTuple,
        key: ScalarNode,
    ): NodeTuple =
        if (tuple === targetTuple) NodeTuple(key, tuple.valueNode) else tuple

    private fun renameTupleKey(
        root: Node,
        oldKey: String,
        newKey: String,
        tuple: NodeTuple,
        mapping: MappingNode,
    ): EditResult<DocumentEditResult> {
        // Every other entry is checked against newKey. The renamed entry itself is skipped, so
        // renaming a key to its own name passes this test.
        if (mapping.value.any { it !== tuple && (it.keyNode as? ScalarNode)?.value == newKey }) {
            return error(ErrorCode.CONFLICT, "Mapping already contains key '$newKey'.")
        }
        // Renaming to the same key leaves the document untouched.
        if (oldKey == newKey) return EditResult.Success(DocumentEditResult(root, changed = false))
        // The new key scalar is built from the old key node. The mapping list is then rebuilt with
        // only that tuple's key changed, and its value node is kept.
        val scalar = DocumentSerializer.createScalar(tuple.keyNode, newKey, context.format)
        mapping.value = mapping.value.map { withReplacedKey(it, tuple, scalar) }
        return EditResult.Success(DocumentEditResult(root))
    }

    // Detaches the now empty mapping from the container that holds it.
    private fun pruneEmptyParent(
        root: Node,
        nodeMove: NodeMove,
        mapping: MappingNode,
    ): EditResult<Unit> {
        // head drops the last segment, which gives the parent's pointer. When there is no parent
        // pointer, the prune is skipped with success.
        val parentPointer = nodeMove.from.pointer.head() ?: return EditResult.Success(Unit)
        return when (val parent = resolver.resolve(root, parentPointer)) {
            is EditResult.Success -> {
                // Removal is by identity. In a parent mapping, every entry whose value is this
                // very node is removed; in a parent sequence, every matching item is removed. Any
                // other parent type is left alone.
                when (val parentNode = parent.value) {
                    is MappingNode -> parentNode.value =
                        parentNode.value.filterNot { it.valueNode === mapping }
                    is SequenceNode -> parentNode.value.removeAll { it === mapping }
                }
                EditResult.Success(Unit)
            }
            is EditResult.Failure -> parent
        }
    }

    private fun <T> notFound(pointer: JsonPointer): EditResult<T> =
        error(ErrorCode.NOT_FOUND, "Source node not found at $pointer.")

    private fun <T> error(code: ErrorCode, message: String): EditResult<T> = EditResult.failure(code, message)
}
