/*
 * Reads a string left to right using one shared position that every read advances and nothing
 * moves back.
 */
package io.ralraro.arazzo.internal.conversion

internal class Cursor(
    private val input: String
) {
    private var position: Int = 0

    fun isAtEnd(): Boolean = this.position >= this.input.length

    /**
     * peekChar and nextChar throw past the end, while the OrNull forms return null instead.
     */
    fun peekChar(): Char = this.input[this.position]

    fun peekCharOrNull(): Char? = this.input.getOrNull(this.position)

    fun nextChar(): Char = this.input[this.position++]

    fun nextCharOrNull(): Char? {
        if (isAtEnd()) {
            return null
        }
        return nextChar()
    }

    inline fun readWhile(predicate: (Char) -> Boolean): String {
        val start = this.position
        while (!isAtEnd() && predicate(this.input[this.position])) {
            this.position++
        }
        return this.input.substring(start, this.position)
    }

    /**
     * The character is consumed even on a mismatch, and end of input counts as a mismatch. The
     * caller's factory chooses the exception type.
     */
    inline fun expectChar(
        expected: Char,
        error: (String) -> IllegalArgumentException,
        message: String = "Expected '$expected'"
    ) {
        val actual = nextCharOrNull()
        if (actual != expected) {
            throw error(message)
        }
    }
}
