/*
 * Parses source text into a single SnakeYAML node tree with comments kept, and wraps the outcome
 * in an EditResult. Parse exceptions, empty sources and multi-document sources all come back as
 * failures rather than thrown exceptions.
 */
package io.ralraro.studio.internal.core.studio.document.serialization

import io.ralraro.studio.internal.core.studio.document.edit.ErrorCode
import io.ralraro.studio.internal.core.studio.document.edit.EditResult
import java.io.StringReader
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.Node

object SourceParser {
    fun parse(source: String): EditResult<Node> {
        return try {
            val options = LoaderOptions().apply { isProcessComments = true }
            // composeAll is lazy, so toList forces the whole parse inside the try; a source with
            // no documents yields an empty list.
            val nodes = Yaml(options).composeAll(StringReader(source)).toList()
            when {
                nodes.isEmpty() -> EditResult.failure(
                    ErrorCode.INVALID_SOURCE,
                    "Source document is empty, expected a valid YAML document."
                )
                nodes.size > 1 -> EditResult.failure(
                    ErrorCode.UNSUPPORTED_SOURCE,
                    "Multi-document source is unsupported, found ${nodes.size} documents."
                )
                else -> EditResult.Success(nodes.single())
            }
        } catch (e: Exception) {
            // Falls back to the exception's class name when it has no message.
            val message = e.message ?: e::class.simpleName
            EditResult.failure(ErrorCode.INVALID_SOURCE, "Source structure could not be parsed: $message.")
        }
    }
}
