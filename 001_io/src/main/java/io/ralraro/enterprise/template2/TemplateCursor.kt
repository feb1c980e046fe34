/*
 * Immutable offset into a template string; every move returns a new cursor, which the lexer and
 * scanner pass along instead of mutating shared state.
 */
package io.ralraro.enterprise.template2

data class TemplateCursor(val position: Int) {
    fun currentChar(source: String): Char = source[position]

    fun advance(n: Int = 1): TemplateCursor = copy(position = position + n)

    fun skipWhile(source: String, predicate: (Char) -> Boolean): TemplateCursor {
        var current = this
        while (!current.isAtEnd(source) && predicate(current.currentChar(source))) {
            current = current.advance()
        }
        return current
    }

    fun isAtEnd(source: String): Boolean = position >= source.length

    /**
     * Both characters must be in bounds, so a '$' as the last character is plain text.
     */
    fun isAtTemplateStart(source: String): Boolean =
        position + 1 < source.length &&
                source[position] == '$' &&
                source[position + 1] == '{'

    companion object {
        val origin: TemplateCursor = TemplateCursor(0)
    }
}
