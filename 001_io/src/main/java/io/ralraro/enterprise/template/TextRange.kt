package io.ralraro.enterprise.template

data class TextRange(private val start: Int, private val end: Int) {
    fun readStart(): Int = start
    fun readEnd(): Int = end

    companion object {
        /**
         * A zero-width range; start and end are both the given offset.
         */
        fun at(offset: Int): TextRange = TextRange(offset, offset)
    }
}
