/*
 * Lexes a template into tokens with a four-mode state machine: TEXT outside templates, HEADER
 * after '${', DEFAULT after ':' and AFTER_DEFAULT once the default is read. scan calls step
 * repeatedly, and each step returns either one token with the cursor and mode to resume from, or a
 * failure that ends lexing with a single diagnostic. TemplateScanner finds where text runs and
 * default values end.
 */
package io.ralraro.enterprise.template2

import io.ralraro.enterprise.template.TemplateDiagnostic
import io.ralraro.enterprise.template.TemplateResult
import io.ralraro.enterprise.template.TextRange

class TemplateLexer(private val source: String) {
    private val scanner = TemplateScanner(source)

    /**
     * Example: 'a${x}' yields TEXT 'a' at 0..0, TEMPLATE_START at 1..2, LOOKUP_NAME 'x' at 3..3,
     * TEMPLATE_END at 4..4 and EOF at 5, all with inclusive ranges.
     */
    fun lex(): TemplateResult<List<TemplateToken>> {
        val cursor = TemplateCursor.origin
        return scan(LexerMode.TEXT, cursor, emptyList())
    }

    private tailrec fun scan(
        mode: LexerMode,
        cursor: TemplateCursor,
        tokens: List<TemplateToken>,
    ): TemplateResult<List<TemplateToken>> = when {
        // Input ending right after ':' still gets an empty DEFAULT_VALUE token. In any other mode
        // at end of input, including an open header, lexing succeeds with just the EOF token
        // appended.
        cursor.isAtEnd(source) ->
            if (mode == LexerMode.DEFAULT) TemplateResult.Success(tokens + emptyToken(TokenKind.DEFAULT_VALUE, cursor) + eofToken(cursor.position))
            else TemplateResult.Success(tokens + eofToken(cursor.position))
        else -> when (val next = step(cursor, mode)) {
            is StepResult.Failure -> toParseFailure(next)
            is StepResult.Success -> scan(next.nextMode, next.next, tokens + next.token)
        }
    }

    /**
     * The diagnostic range covers only the offset where the failing step began.
     */
    private fun toParseFailure(failure: StepResult.Failure): TemplateResult<List<TemplateToken>> {
        val diagnostic = TemplateDiagnostic(
            message = failure.message,
            range = TextRange.at(failure.cursor.position),
        )
        return TemplateResult.Failure(listOf(diagnostic))
    }

    private fun step(cursor: TemplateCursor, mode: LexerMode): StepResult = when (mode) {
        LexerMode.TEXT -> lexText(cursor)
        LexerMode.HEADER -> lexHeader(cursor)
        LexerMode.DEFAULT -> lexDefaultValue(cursor)
        LexerMode.AFTER_DEFAULT -> expectTemplateEnd(cursor)
    }

    /**
     * The template-start check runs first, so a TEXT token is never empty; it spans up to the next
     * '${' or the end of input.
     */
    private fun lexText(cursor: TemplateCursor): StepResult =
        if (cursor.isAtTemplateStart(source)) {
            emitLiteral(
                cursor,
                "\${",
                TokenKind.TEMPLATE_START,
                LexerMode.HEADER,
            )
        } else {
            val end = scanner.findTextEnd(cursor)
            val text = source.substring(cursor.position, end.position)
            success(
                makeToken(TokenKind.TEXT, text, cursor.position, end.position),
                end,
                LexerMode.TEXT,
            )
        }

    /**
     * Names, whitespace and '|' may repeat in any order. '}' closes the template, and ':' hands
     * the rest to DEFAULT. Anything else, such as a leading digit, fails at that offset.
     */
    private fun lexHeader(cursor: TemplateCursor): StepResult = when {
        cursor.currentChar(source) == '}' ->
            emitLiteral(cursor, "}", TokenKind.TEMPLATE_END, LexerMode.TEXT)

        cursor.currentChar(source) == '|' ->
            emitLiteral(cursor, "|", TokenKind.PIPE, LexerMode.HEADER)

        cursor.currentChar(source) == ':' ->
            emitLiteral(cursor, ":", TokenKind.COLON, LexerMode.DEFAULT)

        cursor.currentChar(source).isSpace() ->
            lexWhitespace(cursor)

        cursor.currentChar(source).isNameStart() ->
            lexLookupName(cursor)

        else ->
            failure(cursor, "Unexpected character '${cursor.currentChar(source)}' in template expression")
    }

    private fun lexWhitespace(cursor: TemplateCursor): StepResult {
        val end = cursor.skipWhile(source) { it.isSpace() }
        val text = source.substring(cursor.position, end.position)
        return success(
            makeToken(TokenKind.WHITESPACE, text, cursor.position, end.position),
            end,
            LexerMode.HEADER,
        )
    }

    private fun lexLookupName(cursor: TemplateCursor): StepResult {
        // After the first character, digits, '.' and '-' are also allowed, so 'user.first-name' is
        // one LOOKUP_NAME.
        val end = cursor.skipWhile(source) { it.isNameChar() }
        val text = source.substring(cursor.position, end.position)
        return success(
            makeToken(TokenKind.LOOKUP_NAME, text, cursor.position, end.position),
            end,
            LexerMode.HEADER,
        )
    }

    /**
     * The value is one raw token that may be empty, as in '${x:}', and may contain quoted strings
     * and nested brackets or braces.
     */
    private fun lexDefaultValue(cursor: TemplateCursor): StepResult {
        val end = scanner.findDefaultValueEnd(cursor)
        val text = source.substring(cursor.position, end.position)
        return success(
            makeToken(TokenKind.DEFAULT_VALUE, text, cursor.position, end.position),
            end,
            LexerMode.AFTER_DEFAULT,
        )
    }

    /**
     * findDefaultValueEnd stops only at an unnested '}' or at end of input, and scan handles end
     * of input before calling step.
     */
    private fun expectTemplateEnd(cursor: TemplateCursor): StepResult {
        return if (cursor.currentChar(source) == '}') emitLiteral(cursor, "}", TokenKind.TEMPLATE_END, LexerMode.TEXT)
        else failure(cursor, "Expected '}' to end template expression")
    }

    private fun success(token: TemplateToken, next: TemplateCursor, nextMode: LexerMode): StepResult =
        StepResult.Success(token, next, nextMode)

    private fun emitLiteral(
        cursor: TemplateCursor,
        text: String,
        kind: TokenKind,
        nextMode: LexerMode,
    ): StepResult {
        // Callers have already matched the literal at the cursor, so this only advances by its
        // length, which is two for '${'.
        val next = cursor.advance(text.length)
        val token = makeToken(kind, text, cursor.position, cursor.position + text.length)
        return success(token, next, nextMode)
    }

    private fun failure(cursor: TemplateCursor, message: String): StepResult.Failure =
        StepResult.Failure(cursor, message)

    private fun emptyToken(kind: TokenKind, cursor: TemplateCursor): TemplateToken =
        makeToken(kind, "", cursor.position, cursor.position)

    private fun makeToken(kind: TokenKind, text: String, start: Int, end: Int): TemplateToken =
        TemplateToken(text, rangeOf(start, end), kind)

    private fun eofToken(position: Int): TemplateToken =
        TemplateToken("", TextRange.at(position), TokenKind.EOF)

    // The end offset is exclusive here, while the range's end is inclusive.
    private fun rangeOf(start: Int, end: Int): TextRange =
        if (end <= start) TextRange.at(start) else TextRange(start, end - 1)

    /**
     * Only these four characters count as whitespace, unlike Char.isWhitespace.
     */
    private fun Char.isSpace(): Boolean = this == ' ' || this == '\t' || this == '\n' || this == '\r'

    private fun Char.isNameStart(): Boolean = this == '_' || this.isLetter()

    private fun Char.isNameChar(): Boolean =
        isNameStart() || this.isDigit() || this == '.' || this == '-'
}

/**
 * DEFAULT lasts exactly one step, because lexDefaultValue always switches to AFTER_DEFAULT.
 */
private enum class LexerMode {
    TEXT,
    HEADER,
    DEFAULT,
    AFTER_DEFAULT,
}

private sealed interface StepResult {
    data class Success(
        val token: TemplateToken,
        val next: TemplateCursor,
        val nextMode: LexerMode,
    ) : StepResult

    data class Failure(
        val cursor: TemplateCursor,
        val message: String,
    ) : StepResult
}
