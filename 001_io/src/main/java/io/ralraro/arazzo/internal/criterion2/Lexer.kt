/*
 * Turns a criterion expression string into a flat token list. tokenize starts at position zero,
 * and readToken picks a reader from the current character. Each reader returns a LexResult: on
 * success the token is appended and the cursor moves to the result's next position. The first
 * failure stops lexing and becomes a single diagnostic. Whitespace is kept as WHITESPACE tokens,
 * and a successful list always ends with one EOF token.
 */
package io.ralraro.arazzo.internal.criterion2

import io.ralraro.arazzo.internal.criterion.CriterionExpressionDiagnostic
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criterion.TextRange

class Lexer(private val source: String) {
    fun tokenize(): CriterionResult<List<CriterionExpressionToken>> {
        return collectTokens(CriterionExpressionLexerCursor.start, emptyList())
    }

    /**
     * Every reader consumes at least one character on success, so the loop always ends.
     */
    private fun collectTokens(start: CriterionExpressionLexerCursor, initial: List<CriterionExpressionToken>): CriterionResult<List<CriterionExpressionToken>> {
        var cursor = start
        var tokens = initial

        while (!cursor.isAtEnd(source)) {
            when (val result = readToken(cursor)) {
                is LexResult.Failure -> return toFailure(result)
                is LexResult.Success -> {
                    cursor = result.next
                    tokens = tokens + result.token
                }
            }
        }

        // The EOF token is an empty point at source.length, after all consumed text.
        return CriterionResult.Success(tokens + eofToken(cursor.position))
    }

    /**
     * Two-character operators are tested before their one-character forms, so "<=" becomes LTE,
     * not LT followed by a failing '='. A '-' not followed by a digit reaches the else branch:
     * "-x" fails with "Unexpected character '-'".
     */
    private fun readToken(cursor: CriterionExpressionLexerCursor): LexResult {
        val c = cursor.currentChar(source)
        return when {
            c.isWhitespace() -> readWhitespace(cursor)
            c == '\'' -> readString(cursor)
            c == '#' -> readHashPointer(cursor)
            c == '.' -> singleToken(cursor, TokenKind.DOT, 1)
            c == '$' -> singleToken(cursor, TokenKind.DOLLAR, 1)
            c == '{' -> singleToken(cursor, TokenKind.LEFT_BRACE, 1)
            c == '}' -> singleToken(cursor, TokenKind.RIGHT_BRACE, 1)
            c == '(' -> singleToken(cursor, TokenKind.LEFT_PAREN, 1)
            c == ')' -> singleToken(cursor, TokenKind.RIGHT_PAREN, 1)
            c == '[' -> singleToken(cursor, TokenKind.LEFT_BRACKET, 1)
            c == ']' -> singleToken(cursor, TokenKind.RIGHT_BRACKET, 1)
            // peekNext gives null at the end of input, so a trailing "!" lexes as BANG.
            c == '!' && peekNext(cursor) == '=' -> singleToken(cursor, TokenKind.NEQ, 2)
            c == '!' -> singleToken(cursor, TokenKind.BANG, 1)
            c == '=' -> {
                if (peekNext(cursor) == '=') singleToken(cursor, TokenKind.EQ, 2)
                else failure(cursor, "Unexpected character '='", "Use '==' for equality.")
            }
            c == '<' && peekNext(cursor) == '=' -> singleToken(cursor, TokenKind.LTE, 2)
            c == '<' -> singleToken(cursor, TokenKind.LT, 1)
            c == '>' && peekNext(cursor) == '=' -> singleToken(cursor, TokenKind.GTE, 2)
            c == '>' -> singleToken(cursor, TokenKind.GT, 1)
            c == '&' && peekNext(cursor) == '&' -> singleToken(cursor, TokenKind.AND, 2)
            c == '&' -> failure(cursor, "Unexpected character '&'", "Use '&&' for logical and.")
            c == '|' && peekNext(cursor) == '|' -> singleToken(cursor, TokenKind.OR, 2)
            c == '|' -> failure(cursor, "Unexpected character '|'", "Use '||' for logical or.")
            // The sign is kept in the token: "-3" becomes one NUMBER with text "-3".
            c == '-' && peekNext(cursor)?.isDigit() == true -> readNumber(cursor, signed = true)
            c.isDigit() -> readNumber(cursor)
            c.isIdentifierStart() -> readWord(cursor)
            else -> failure(cursor, "Unexpected character '${c}'")
        }
    }

    /**
     * The whitespace test is this class's own four-character version, not Unicode whitespace.
     */
    private fun readWhitespace(cursor: CriterionExpressionLexerCursor): LexResult {
        val end = cursor.skipWhile(source) { it.isWhitespace() }
        val token = makeToken(TokenKind.WHITESPACE, cursor.position, end.position)
        return LexResult.Success(token, end)
    }

    /**
     * Keyword matching ignores case, so "TRUE" is BOOLEAN and "Null" is NULL, while the token text
     * keeps the original case. Because hyphens and digits continue a word, "a-3" is one
     * IDENTIFIER.
     */
    private fun readWord(cursor: CriterionExpressionLexerCursor): LexResult {
        val end = cursor.skipWhile(source) { it.isIdentifierPart() }
        val raw = source.substring(cursor.position, end.position).lowercase()
        val kind = when (raw) {
            "true", "false" -> TokenKind.BOOLEAN
            "null" -> TokenKind.NULL
            else -> TokenKind.IDENTIFIER
        }
        return LexResult.Success(makeToken(kind, cursor.position, end.position), end)
    }

    /**
     * The token starts at cursor, so it includes any '-'. Traces: "3.14" gives NUMBER "3.14"; "3."
     * gives NUMBER "3" then DOT; "1.2.3" gives NUMBER "1.2", DOT, NUMBER "3". There is no exponent
     * form.
     */
    private fun readNumber(cursor: CriterionExpressionLexerCursor, signed: Boolean = false): LexResult {
        val startCursor = if (signed) cursor.advance() else cursor
        var end = startCursor.skipWhile(source) { it.isDigit() }

        // A fractional part is only taken when the dot is followed by a digit.
        if (!end.isAtEnd(source) && source[end.position] == '.' && end.position + 1 < source.length && source[end.position + 1].isDigit()) {
            end = end.advance().skipWhile(source) { it.isDigit() }
        }

        val token = makeToken(TokenKind.NUMBER, cursor.position, end.position)
        return LexResult.Success(token, end)
    }

    /**
     * The token text runs from the opening quote through the closing one, with escapes left as
     * written: 'it''s' is one STRING with text 'it''s'. A backslash skips the next character, so
     * \' does not close the literal. A backslash as the last character ends the loop and gives the
     * unterminated failure.
     */
    private fun readString(cursor: CriterionExpressionLexerCursor): LexResult {
        var current = cursor.advance()
        while (!current.isAtEnd(source)) {
            when (current.currentChar(source)) {
                '\\' -> {
                    current = current.advance()
                    if (current.isAtEnd(source)) break
                    current = current.advance()
                }
                '\'' -> {
                    current = current.advance()
                    // Two quotes in a row stand for an escaped quote inside the literal.
                    if (!current.isAtEnd(source) && current.currentChar(source) == '\'') {
                        current = current.advance()
                    } else {
                        val token = makeToken(TokenKind.STRING, cursor.position, current.position)
                        return LexResult.Success(token, current)
                    }
                }
                else -> current = current.advance()
            }
        }
        // The failure points at the opening quote, not at the end of input.
        return failure(cursor, "Unterminated string literal", "Close the string with a matching quote.")
    }

    /**
     * Reads from '#' up to the next operator-start character or the end of input. Characters such
     * as '.', '$', '-' and quotes stay in the pointer. Trace for "#/a b == 1": the space before
     * 'b' is kept, the space before '=' is not, so the pointer is "#/a b", followed by WHITESPACE
     * and EQ.
     */
    private fun readHashPointer(cursor: CriterionExpressionLexerCursor): LexResult {
        var current = cursor.advance()
        while (!current.isAtEnd(source)) {
            val char = current.currentChar(source)
            if (char.isOperatorStart()) break
            if (!char.isWhitespace()) {
                current = current.advance()
                continue
            }
            // Inner whitespace belongs to the pointer; trailing whitespace before an operator or the end does not.
            val next = current.skipWhile(source) { it.isWhitespace() }
            if (next.isAtEnd(source) || next.currentChar(source).isOperatorStart()) break
            current = next
        }
        val token = makeToken(TokenKind.HASH_POINTER, cursor.position, current.position)
        return LexResult.Success(token, current)
    }

    /**
     * length characters must exist; the two-character callers checked them with peekNext first.
     */
    private fun singleToken(cursor: CriterionExpressionLexerCursor, kind: TokenKind, length: Int): LexResult {
        val next = cursor.advance(length)
        val token = makeToken(kind, cursor.position, cursor.position + length)
        return LexResult.Success(token, next)
    }

    private fun makeToken(kind: TokenKind, start: Int, end: Int): CriterionExpressionToken {
        val range = spanOf(start, end)
        val text = source.substring(start, end)
        return CriterionExpressionToken(kind, text, range)
    }

    /**
     * Converts the half-open span [start, end) to an inclusive TextRange: "==" at 4 gives
     * TextRange(4, 5).
     */
    private fun spanOf(start: Int, end: Int): TextRange {
        if (end <= start) return TextRange.point(start)
        return TextRange(start, end - 1)
    }

    private fun eofToken(position: Int): CriterionExpressionToken = CriterionExpressionToken(TokenKind.EOF, "", TextRange.point(position))

    /**
     * The diagnostic carries the whole source and a point range at the failing cursor.
     */
    private fun toFailure(failure: LexResult.Failure): CriterionResult<List<CriterionExpressionToken>> {
        val diagnostic = CriterionExpressionDiagnostic(
            message = failure.message,
            range = TextRange.point(failure.cursor.position),
            expression = source,
            hint = failure.hint,
        )
        return CriterionResult.Failure(listOf(diagnostic))
    }

    private fun failure(cursor: CriterionExpressionLexerCursor, message: String, hint: String? = null): LexResult.Failure =
        LexResult.Failure(cursor, message, hint)

    private fun peekNext(cursor: CriterionExpressionLexerCursor): Char? =
        source.getOrNull(cursor.position + 1)

    /**
     * Only space, tab, line feed and carriage return count; other space characters fail in
     * readToken.
     */
    private fun Char.isWhitespace(): Boolean = this == ' ' || this == '\t' || this == '\n' || this == '\r'

    private fun Char.isIdentifierStart(): Boolean = this == '_' || this.isLetter()

    /**
     * Including '-' means a word swallows a following hyphen and digits unless whitespace
     * separates them.
     */
    private fun Char.isIdentifierPart(): Boolean = isIdentifierStart() || this.isDigit() || this == '-'

    /**
     * '.', '$', '#', quotes and '-' are not operator starts, so they never end a hash pointer.
     */
    private fun Char.isOperatorStart(): Boolean =
        this == '{' || this == '}' || this == '(' || this == ')' || this == '[' || this == ']' ||
            this == '!' || this == '=' || this == '<' || this == '>' || this == '&' || this == '|'

}
