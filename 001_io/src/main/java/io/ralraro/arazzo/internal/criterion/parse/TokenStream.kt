/*
 * Wraps the token list and source text with helpers shared by the parsers: token lookup,
 * whitespace skipping, expectation checks, span merging and error throwing. It keeps no current
 * position of its own. Callers pass in a TokenCursor and get new cursors back, so any parser
 * holding the stream can read from any point.
 */
package io.ralraro.arazzo.internal.criterion.parse

import io.ralraro.arazzo.internal.criterion.CriterionExpressionDiagnostic
import io.ralraro.arazzo.internal.criterion.TextRange
import io.ralraro.arazzo.internal.criterion2.Token
import io.ralraro.arazzo.internal.criterion2.TokenKind

internal class TokenStream(val source: String, private val tokens: List<Token>) {
    // Out-of-range positions resolve to the last token.
    fun tokenAt(cursor: TokenCursor): Token = if (cursor.position in tokens.indices) tokens[cursor.position] else tokens.last()

    /**
     * This steps back over whitespace but never examines index 0. At position 0 the index is -1,
     * which is outside the list, so the last token is returned.
     */
    fun tokenBefore(cursor: TokenCursor): Token {
        var index = cursor.position - 1
        while (index > 0 && tokens[index].kind == TokenKind.WHITESPACE) index--
        return if (index in tokens.indices) tokens[index] else tokens.last()
    }

    fun skipWhitespace(cursor: TokenCursor): TokenCursor {
        if (tokenAt(cursor).kind != TokenKind.WHITESPACE)
            return cursor
        return skipWhitespace(cursor.advance())
    }

    /**
     * Assumes start comes before end in the source. The result runs from the first range's start
     * to the second range's end.
     */
    fun mergeSpans(start: TextRange, end: TextRange): TextRange = TextRange(start.start, end.end)

    /**
     * The Nothing return type lets callers use this in `?:` fallbacks and when branches where an
     * Expression is expected.
     */
    fun throwError(token: Token, message: String): Nothing {
        throw CriterionParseException(
            CriterionExpressionDiagnostic(
                message,
                token.range,
                source
            )
        )

    }

    /**
     * endOffset is inclusive: sourceSlice(2, 4) returns the three characters at offsets 2, 3 and
     * 4.
     */
    fun sourceSlice(startOffset: Int, endOffset: Int): String = source.substring(startOffset, endOffset + 1)

    /**
     * Whitespace before the expected token is skipped, and the returned cursor points just past
     * the matched token.
     */
    fun expectToken(cursor: TokenCursor, kind: TokenKind, message: String): ParsedToken {
        val startCursor = skipWhitespace(cursor)
        val token = tokenAt(startCursor)
        if (token.kind != kind) throwError(token, message)
        return ParsedToken(token, startCursor.advance())
    }

    fun expectIdentifier(cursor: TokenCursor, message: String): ParsedToken {
        val startCursor = skipWhitespace(cursor)
        val token = tokenAt(startCursor)
        if (token.kind != TokenKind.IDENTIFIER) throwError(token, message)
        return ParsedToken(token, startCursor.advance())
    }

    /**
     * Accepts `.name`, with whitespace allowed both before the dot and before the name. Both
     * failures use the same message.
     */
    fun expectDottedIdentifier(cursor: TokenCursor, message: String): ParsedToken {
        val parsedDot = expectToken(cursor, TokenKind.DOT, message)
        return expectIdentifier(parsedDot.next, message)
    }

    /**
     * Lists exactly the kinds that parseUnary and parsePrimary can begin with, so it must be kept
     * in step with them.
     */
    fun startsOperand(kind: TokenKind): Boolean = when (kind) {
        TokenKind.DOLLAR, TokenKind.STRING, TokenKind.NUMBER, TokenKind.BOOLEAN, TokenKind.NULL,
            TokenKind.LEFT_PAREN, TokenKind.BANG -> true

        else -> false
    }
}
