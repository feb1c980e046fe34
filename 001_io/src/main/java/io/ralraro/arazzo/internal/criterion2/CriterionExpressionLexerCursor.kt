/*
 * Immutable position in a source string; each move returns a new cursor, so an earlier cursor
 * stays valid as a token's start.
 */
package io.ralraro.arazzo.internal.criterion2

data class CriterionExpressionLexerCursor(val position: Int) {
    companion object {
        val start = CriterionExpressionLexerCursor(0)
    }
    /**
     * Throws when position is at or past the end, so callers check isAtEnd first.
     */
    fun currentChar(source: String): Char = source[position]

    fun advance(count: Int = 1): CriterionExpressionLexerCursor = copy(position = position + count)

    fun skipWhile(source: String, predicate: (Char) -> Boolean): CriterionExpressionLexerCursor {
        var current = this
        while (!current.isAtEnd(source) && predicate(current.currentChar(source))) {
            current = current.advance()
        }
        return current
    }

    fun isAtEnd(source: String): Boolean = position >= source.length
}
