/*
 * Finds where a run ends without making tokens: findTextEnd stops at the next '${' or end of
 * input, and findDefaultValueEnd steps through characters while BoundaryState tracks strings,
 * escapes and nesting. Each returns the stopping cursor, whose position is an exclusive end.
 */
package io.ralraro.enterprise.template2

class TemplateScanner(private val source: String) {
    fun findTextEnd(cursor: TemplateCursor): TemplateCursor {
        var current = cursor
        while (!current.isAtEnd(source) && !current.isAtTemplateStart(source)) {
            current = current.advance()
        }
        return current
    }

    // Stops at the first '}' that is outside any string, array or object.
    fun findDefaultValueEnd(cursor: TemplateCursor): TemplateCursor {
        var current = cursor
        // Example: for {"a":"}"}} the '}' inside quotes is ignored, the next '}' closes the
        // object, and the scan stops at the last '}'.
        var boundary = BoundaryState()
        while (!current.isAtEnd(source)) {
            val c = current.currentChar(source)
            if (boundary.isTemplateEnd(c)) return current
            boundary = boundary.advance(c)
            current = current.advance()
        }
        return current
    }

}

private data class BoundaryState(
    val arrayDepth: Int = 0,
    val objectDepth: Int = 0,
    val escaped: Boolean = false,
    val inString: Boolean = false,
) {
    fun isTemplateEnd(c: Char): Boolean = c == '}' && !inString && objectDepth == 0 && arrayDepth == 0
    fun advance(c: Char): BoundaryState {
        if (inString) return advanceInString(c)
        return advanceStructural(c)
    }

    /**
     * A backslash escapes the next character, so a backslash-quote stays inside the string.
     */
    private fun advanceInString(c: Char): BoundaryState = when {
        escaped -> copy(escaped = false)
        c == '\\' -> copy(escaped = true)
        c == '"' -> copy(inString = false)
        else -> this
    }

    /**
     * Unmatched closers clamp at zero instead of going negative.
     */
    private fun advanceStructural(c: Char): BoundaryState = when (c) {
        '"' -> copy(inString = true)
        '[' -> copy(arrayDepth = arrayDepth + 1)
        ']' -> copy(arrayDepth = (arrayDepth - 1).coerceAtLeast(0))
        '{' -> copy(objectDepth = objectDepth + 1)
        '}' -> copy(objectDepth = (objectDepth - 1).coerceAtLeast(0))
        else -> this
    }
}
