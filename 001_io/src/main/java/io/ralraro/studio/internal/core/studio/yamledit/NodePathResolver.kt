/*
 * Walks a SnakeYAML node tree along a JSON Pointer, one segment at a time, and returns the node at
 * the end or a failure. resolve drives the loop, and resolveStep chooses a mapping-key lookup or a
 * sequence-index lookup by the current node's type. A scalar reached before the pointer is used up
 * ends the walk as NOT_FOUND. The pointer consumed so far is carried along so that failures name
 * the path where the walk stopped.
 */
package io.ralraro.studio.internal.core.studio.yamledit

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

class NodePathResolver {
    internal fun resolve(root: Node, pointer: JsonPointer): EditResult<Node> {
        var currentNode = root
        var currentPointer = pointer
        var resolvedPointer = JsonPointer.empty()
        // An empty pointer matches at once, so the root itself is returned. For /spec/items/0 the
        // loop runs three times: key spec, then key items, then index 0.
        while (!currentPointer.matches()) {
            val segment = currentPointer.matchingProperty
                ?: return error(ErrorCode.INVALID_SOURCE, "Pointer segment could not be read.")
            when (val result = resolveStep(currentNode, segment, resolvedPointer)) {
                is EditResult.Success -> {
                    currentNode = result.value
                    // resolvedPointer grows only after a successful step, so it never names a
                    // segment that was not found.
                    resolvedPointer = resolvedPointer.appendProperty(segment)
                    currentPointer = currentPointer.tail() ?: JsonPointer.empty()
                }
                is EditResult.Failure -> return result
            }
        }
        return EditResult.Success(currentNode)
    }

    private fun resolveStep(node: Node, segment: String, pointer: JsonPointer): EditResult<Node> {
        val result = when (node) {
            is MappingNode -> resolveMappingKey(segment, node, pointer)
            is SequenceNode -> resolveSequenceIndex(segment, pointer.appendProperty(segment), node)
            else -> notFound(pointer.appendProperty(segment))
        }
        return result
    }

    private fun resolveMappingKey(
        segment: String,
        node: MappingNode,
        pointer: JsonPointer,
    ): EditResult<Node> {
        // Only scalar keys are compared, by their text; keys that are mappings or sequences never
        // match. Two equal keys give CONFLICT rather than picking one of them.
        val matches = node.value.filter { (it.keyNode as? ScalarNode)?.value == segment }
        return when {
            matches.isEmpty() -> notFound(pointer.appendProperty(segment))
            matches.size > 1 ->
                error(ErrorCode.CONFLICT, "Mapping path is ambiguous at $pointer, found ${matches.size} matches.")
            else -> EditResult.Success(matches.single().valueNode)
        }
    }

    private fun resolveSequenceIndex(
        segment: String,
        pointer: JsonPointer,
        node: SequenceNode,
    ): EditResult<Node> {
        val index = segment.toIntOrNull()
        return when {
            // Non-numeric text, negative numbers and indexes past the end all give NOT_FOUND. With
            // three items, 2 succeeds and 3 fails.
            index == null || index < 0 || index >= node.value.size -> notFound(pointer)
            else -> EditResult.Success(node.value[index])
        }
    }

    private fun <T> notFound(pointer: JsonPointer): EditResult<T> =
        error(ErrorCode.NOT_FOUND, "Source node not found at $pointer.")

    private fun <T> error(code: ErrorCode, message: String): EditResult<T> = EditResult.failure(code, message)
}
