/*
 * Splits a dotted, bracketed path into key and index segments using one forward cursor.
 * parseSegments alternates between reading a segment and validating the separator after it, and
 * the cursor and segment list are per-instance state for that pass. Bare names, quoted bracket
 * keys and signed bracket indexes become segments. Every syntax problem is raised through the
 * context, so its message is labelled by path mode.
 */
package io.ralraro.arazzo.internal.conversion

internal class PathParser(path: String, private val context: ParseContext) {
    private val cursor = Cursor(path)
    private val segments = mutableListOf<PointerSegment>()

    fun parseSegments(): List<PointerSegment> {
        while (!cursor.isAtEnd()) {
            segments += parseSegment()
            // Separators are checked only between segments. A '[' is left unread because
            // parseSegment consumes it.
            if (!cursor.isAtEnd()) checkAfterSegment()
        }
        return segments
    }

    private fun parseSegment(): PointerSegment {
        return when (cursor.peekChar()) {
            '.' -> throw context.toParseError("Empty path segment")
            '[' -> parseBracketSegment()
            else -> parseKeySegment()
        }
    }

    private fun parseKeySegment(): PointerSegment {
        // Reading stops at '.', '[' or '#', so the name is empty only when the cursor sits on '#'.
        val name = cursor.readWhile { it.isPropertyChar() }
        if (name.isEmpty()) throw context.toParseError("Empty path segment")
        return PointerParser.segmentOf(name, context.normalizedPath)
    }

    private fun parseBracketSegment(): PointerSegment {
        cursor.expectChar('[', context::toParseError)
        val character = cursor.peekCharOrNull() ?: throw context.toParseError("Unclosed bracket")
        return when (character) {
            '"', '\'' -> parseQuotedKey(character)
            else -> parseArrayIndex()
        }
    }

    private fun parseQuotedKey(quote: Char): PointerSegment {
        // Skips the opening quote. Only the same quote closes the key, so the other quote kind
        // stays literal: ["it's"] gives it's.
        cursor.nextChar()
        val builder = StringBuilder()
        while (!cursor.isAtEnd()) {
            val character = cursor.nextChar()
            // Escapes are resolved before the quote check, so ['a\'b'] yields a'b instead of
            // ending early.
            if (character == '\\') {
                builder.append(readEscape())
                continue
            }
            if (character == quote) {
                if (builder.isEmpty()) throw context.toParseError("Empty quoted key")
                cursor.expectChar(']', context::toParseError, "Expected closing ']'")
                return PointerSegment.KeySegment(builder.toString(), context.normalizedPath, "")
            }
            builder.append(character)
        }
        throw context.toParseError("Unterminated quoted key")
    }

    private fun readEscape(): Char {
        val character = cursor.nextCharOrNull() ?: throw context.toParseError("Unterminated escape sequence")
        if (character !in setOf('\\', '\'', '"')) {
            throw context.toParseError("Unsupported escape sequence '\\$character'")
        }
        return character
    }

    private fun parseArrayIndex(): PointerSegment {
        if (cursor.peekChar() == ']') throw context.toParseError("Empty brackets")
        // Only one leading '-' is read, so [-1] parses to -1. Digit runs beyond Int range make
        // toInt throw NumberFormatException rather than a context error.
        val sign = if (cursor.peekChar() == '-') cursor.nextChar().toString() else ""
        val digits = cursor.readWhile(Char::isDigit)
        if (digits.isEmpty()) throw context.toParseError("Expected array index after '['")
        cursor.expectChar(']', context::toParseError, "Expected closing ']'")
        return PointerSegment.IndexSegment((sign + digits).toInt(), context.normalizedPath, "")
    }

    private fun checkAfterSegment() {
        // After a bare name the cursor can only rest on '.', '[' or '#', so the else branch
        // follows a bracket, as in "a[0]b".
        when (cursor.peekChar()) {
            '#' -> throw context.toParseError("Invalid JSON Pointer marker")
            '.' -> consumeDot()
            '[' -> Unit
            else -> throw context.toParseError("Unexpected character '${cursor.peekChar()}'")
        }
    }

    private fun consumeDot() {
        cursor.nextChar()
        val next = cursor.peekCharOrNull() ?: throw context.toParseError("Trailing dot")
        // Rejects "a..b" and "a.[0]", which would leave an empty segment after the dot.
        if (next == '.' || next == '[') throw context.toParseError("Empty path segment")
    }

    /**
     * Quotes and ']' count as property characters, so "a]b" reads as one key.
     */
    private fun Char.isPropertyChar(): Boolean = this != '.' && this != '[' && this != '#'
}
