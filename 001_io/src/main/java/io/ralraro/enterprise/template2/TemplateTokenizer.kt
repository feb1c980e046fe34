/*
 * Single entry point that lexes a source string with a fresh TemplateLexer.
 */
package io.ralraro.enterprise.template2

import io.ralraro.enterprise.template.TemplateResult

object TemplateTokenizer {
    fun tokenize(source: String): TemplateResult<List<TemplateToken>> {
        return TemplateLexer(source).lex()
    }
}
