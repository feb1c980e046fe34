/*
 * One lexed token: its exact source text, inclusive range and kind.
 */
package io.ralraro.enterprise.template2

import io.ralraro.enterprise.template.TextRange

data class TemplateToken(val text: String, val range: TextRange, val kind: TokenKind)
