/*
 * Start and end offsets of a span of text.
 */
package io.ralraro.arazzo.internal.criterion

data class TextRange(
    val start: Int,
    val end: Int,
) {
    companion object {
        /**
         * Builds a zero-width range at one offset, so point(4) gives start 4 and end 4.
         */
        fun point(offset: Int): TextRange = TextRange(offset, offset)
    }
}
