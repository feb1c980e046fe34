/*
 * Holds an immutable token position. advance returns a moved copy and rejects negative steps, and
 * currentToken throws IllegalStateException when the position falls outside the list.
 */
package io.ralraro.enterprise.template.parser

import io.ralraro.enterprise.template2.TemplateToken

data class TemplateTokenCursor(
    val position: Int = 0,
) {
    fun currentToken(tokens: List<TemplateToken>): TemplateToken =
        checkNotNull(tokens.getOrNull(position)) {
            "Parser cursor moved past the end of the token stream"
        }

    fun advance(step: Int = 1): TemplateTokenCursor {
        require(step >= 0) {
            "advance step must be >= 0"
        }
        return copy(position = position + step)
    }
}
