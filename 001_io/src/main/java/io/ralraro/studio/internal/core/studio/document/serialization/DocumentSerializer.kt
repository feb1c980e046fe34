/*
 * Gives the document editing code one entry point for parsing text into YAML nodes, building or
 * replacing nodes, and writing nodes back out. Writing takes two steps: createWriter builds a
 * writer from the original text and node, then serialize runs it and turns any exception into a
 * failed result.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.studio.internal.core.studio.document.edit.DocumentPresentation
import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode

internal object DocumentSerializer {
    fun readDocument(text: String): EditResult<Node> =
        SourceParser.parse(text)

    /**
     * The text and node are read once here, so the writer keeps their line break and layout
     * settings for every later write; note the argument order differs from NodeWriter.create.
     */
    fun createWriter(
        node: Node,
        text: String,
        format: DocumentPresentation.Format,
    ): NodeWriter = NodeWriter.create(text, node, format)

    fun serialize(
        node: Node,
        writer: NodeWriter,
    ): EditResult<String> =
        try {
            EditResult.Success(writer.write(node))
        } catch (exception: Exception) {
            // Any exception from the writer becomes a SERIALIZATION_FAILED result, and when the
            // exception has no message its class's simple name fills the text instead.
            EditResult.failure(
                ErrorCode.SERIALIZATION_FAILED,
                "Document could not be serialized: ${exception.message ?: exception::class.simpleName}.",
            )
        }

    fun isValidJson(payload: String): Boolean = YamlNodeBuilder.isUnsafeKey(payload)

    fun fromJsonNode(
        source: JsonNode,
        format: DocumentPresentation.Format,
    ): EditResult<Node> =
        YamlNodeBuilder.toNode(source, format)

    fun createScalar(
        node: Node,
        value: String,
        format: DocumentPresentation.Format,
    ): ScalarNode =
        NodeCommentCopier.newScalar(node, value, format)

    fun createNode(
        node: Node,
        replacement: Node,
        format: DocumentPresentation.Format,
    ): Node =
        NodeCommentCopier.replaceNode(node, replacement, format)
}
