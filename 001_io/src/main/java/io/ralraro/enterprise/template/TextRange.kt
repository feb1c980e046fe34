/*
 * Marks a span by start and end; at() builds a zero-width span where both equal the offset.
 */
package io.ralraro.enterprise.template

data class TextRange(val start: Int, val end: Int) {
    fun readStart(): Int = start
    fun readEnd(): Int = end

    companion object {
        fun at(offset: Int): TextRange = TextRange(offset, offset)
    }
}
