/*
 * Writes YAML nodes in the style of the source text, reusing the line endings, byte order mark and
 * indentation measured once at construction.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.Node
import java.io.StringWriter

internal class YamlNodeWriter(text: String, node: Node) : NodeWriter {
    private val lineBreakDetector = LineBreakDetector(text)

    private val indentation = IndentationAnalyzer.computeIndentation(node)

    private val options = DumperOptions().apply {
        // splitLines is off so long scalars stay on one line, and comment processing is on so
        // comments carried on nodes are emitted.
        splitLines = false
        isProcessComments = true
        indent = indentation.mapping
        lineBreak = lineBreakDetector.lineBreak
        indicatorIndent = indentation.sequence
        // A positive sequence indent indents the dash itself inside the mapping indent instead of
        // leaving it at the key's column.
        indentWithIndicator = indentation.sequence > 0
    }

    override fun write(node: Node): String {
        val buffer = StringWriter()
        val loader = LoaderOptions().apply { isProcessComments = true }
        Yaml(loader, options).serialize(node, buffer)
        return lineBreakDetector.restoreBom(buffer.toString())
    }
}
