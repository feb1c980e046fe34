/*
 * Turns a template expression string into a TemplateSegment by tokenizing it, parsing the tokens
 * into a TemplateDocument, and classifying the document's parts. A failure at either stage ends
 * the call with that stage's diagnostics, so classification runs only on a parsed document.
 */
package io.ralraro.enterprise.interpolation

import io.ralraro.enterprise.template.TemplateResult
import io.ralraro.enterprise.template2.TemplateTokenizer
import io.ralraro.enterprise.template.model.TemplateDocument
import io.ralraro.enterprise.template.model.TemplateNode
import io.ralraro.enterprise.template.parser.TemplateParserEntry

class ExpressionResolver {
    fun resolve(expression: String): TemplateResult<TemplateSegment> {
        return when (val tokenStream = TemplateTokenizer.tokenize(expression)) {
            is TemplateResult.Failure -> TemplateResult.Failure(tokenStream.diagnostics)
            is TemplateResult.Success -> {
                // This return leaves resolve itself, because the inner when must yield a document.
                val document = when (val parsedDocument = TemplateParserEntry.parse(tokenStream.value)) {
                    is TemplateResult.Failure -> return TemplateResult.Failure(parsedDocument.diagnostics)
                    is TemplateResult.Success -> parsedDocument.value
                }

                TemplateResult.Success(classifyParts(document))
            }
        }
    }

    private fun classifyParts(document: TemplateDocument): TemplateSegment {
        val parts = document.parts
        val singlePart = parts.singleOrNull()

        // Parts with no expression, including an empty list, are Literal; exactly one part that is
        // an expression is WholeExpression; text mixed with an expression is Interpolated.
        return when {
            parts.none { it is TemplateNode.TemplateExpression } -> TemplateSegment.Literal
            singlePart is TemplateNode.TemplateExpression -> TemplateSegment.WholeExpression(singlePart)
            else -> TemplateSegment.Interpolated(parts)
        }
    }
}
