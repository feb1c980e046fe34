/*
 * Writes a YAML node tree as pretty-printed JSON that follows the layout of the source text. The
 * constructor reads the source's line break and indent width once and builds one printer; write
 * converts the node through YamlNodeConverter, prints it with that printer and passes the text to
 * restoreBom.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.core.util.Separators
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.studio.internal.core.studio.document.edit.getOrThrow
import org.yaml.snakeyaml.nodes.Node

class PrettyJsonWriter(source: String) : NodeWriter {
    private val normalizer = LineBreakDetector(source)
    private val indentDetector = IndentDetector(source)
    private val mapper = ObjectMapper()
    /**
     * Empty arrays and objects print with nothing between the brackets, and a field name is
     * followed by a colon with a space only after it.
     */
    private val printer = DefaultPrettyPrinter()
        .withSeparators(
            Separators.createDefaultInstance()
                .withArrayEmptySeparator("")
                .withObjectEmptySeparator("")
                .withObjectFieldValueSpacing(Separators.Spacing.AFTER)
        )
        .apply {
            // Objects and arrays indent by the detected width in spaces, e.g. 4 when the
            // shallowest indented line starts with four spaces or two tabs.
            val indenter = DefaultIndenter(" ".repeat(indentDetector.indent.mapping), normalizer.lineBreak.string)
            indentObjectsWith(indenter)
            indentArraysWith(indenter)
        }

    override fun write(node: Node): String =
        normalizer.restoreBom(
            mapper.writer(printer).writeValueAsString(YamlNodeConverter.convertNode(node).getOrThrow())
        )
}
