/*
 * Runs one TemplateParser over the tokens and turns its first thrown parse error into a
 * single-diagnostic Failure. Other exceptions propagate.
 */
package io.ralraro.enterprise.template.parser

import io.ralraro.enterprise.template.TemplateResult
import io.ralraro.enterprise.template.model.TemplateDocument
import io.ralraro.enterprise.template2.TemplateToken

object TemplateParserEntry {
    fun parse(tokens: List<TemplateToken>): TemplateResult<TemplateDocument> {
        return try {
            TemplateResult.Success(TemplateParser(tokens).parse())
        } catch (e: TemplateParseException) {
            TemplateResult.Failure(listOf(e.error))
        }
    }
}
