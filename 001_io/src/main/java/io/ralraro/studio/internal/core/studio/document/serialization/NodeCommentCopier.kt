/*
 * Builds replacement YAML nodes that keep the comments of the node they replace. newScalar and
 * replaceNode first create or adapt the new node and then hand it to copyComments, which copies
 * end, block and inline comment lists from the source onto the target as new lists.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPresentation
import org.yaml.snakeyaml.nodes.CollectionNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.Tag

object NodeCommentCopier {
    fun newScalar(source: Node, value: String, format: DocumentPresentation.Format): ScalarNode {
        val node = YamlNodeBuilder.scalarOf(value, format)
        copyComments(source, node)
        return node
    }

    fun replaceNode(source: Node, replacement: Node, format: DocumentPresentation.Format): Node {
        val node = convertScalar(source, replacement, format)
        // When a collection replaces a collection, the target takes over the source's flow or
        // block style.
        if (source is CollectionNode<*> && node is CollectionNode<*>) node.flowStyle = source.flowStyle
        copyComments(source, node)
        return node
    }

    private fun copyComments(source: Node, target: Node) {
        target.setEndComments(source.endComments?.toList())
        val line = source.inLineComments?.toList()
        // A scalar replaced by a collection keeps its inline comments as block comments.
        if (source is ScalarNode && target is CollectionNode<*> && line != null) {
            // Block comments come first and the inline ones follow, e.g. block [a] with inline [b]
            // becomes [a, b].
            target.blockComments = (source.blockComments.orEmpty() + line).toList()
            target.inLineComments = null
        } else {
            target.blockComments = source.blockComments?.toList()
            target.setInLineComments(line)
        }
    }

    private fun convertScalar(source: Node, replacement: Node, format: DocumentPresentation.Format): Node {
        // Only a YAML string scalar replacing a scalar is rebuilt, so it takes the source's scalar
        // style, e.g. a double-quoted value stays double-quoted; every other case returns the
        // replacement unchanged.
        if (format != DocumentPresentation.Format.YAML || source !is ScalarNode || replacement !is ScalarNode) return replacement
        if (replacement.tag != Tag.STR) return replacement
        return ScalarNode(Tag.STR, true, replacement.value, null, null, source.scalarStyle)
    }
}
