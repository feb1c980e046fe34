/*
 * Abstracts turning a YAML node tree into text, with create choosing the JSON or YAML
 * implementation from the document format.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

import io.ralraro.studio.internal.core.studio.document.edit.DocumentPresentation
import org.yaml.snakeyaml.nodes.Node

fun interface NodeWriter {
    fun write(node: Node): String

    companion object {
        fun create(
            text: String,
            node: Node,
            format: DocumentPresentation.Format,
        ): NodeWriter =
            when (format) {
                DocumentPresentation.Format.JSON -> PrettyJsonWriter(text)
                // Only the YAML writer receives the node, which it uses to measure the source
                // indentation.
                DocumentPresentation.Format.YAML -> YamlNodeWriter(text, node)
            }
    }
}
