/*
 * Turns a flat token list into a document of text and expression nodes by recursive descent over
 * an immutable cursor. Each step takes a cursor and returns a Parsed pair of the built value and
 * the next cursor, so position passes through return values instead of shared state. Top-level
 * text and `${...}` expressions are read until an EOF token. Parsing stops at the first grammar
 * error, thrown as a TemplateParseException with a range.
 */
package io.ralraro.enterprise.template.parser

import io.ralraro.enterprise.template.TemplateDiagnostic
import io.ralraro.enterprise.template.TextRange
import io.ralraro.enterprise.template.model.TemplateDefaultValue
import io.ralraro.enterprise.template.model.TemplateDocument
import io.ralraro.enterprise.template.model.TemplateLookup
import io.ralraro.enterprise.template.model.TemplateNode
import io.ralraro.enterprise.template.model.TemplateNode.TemplateExpression
import io.ralraro.enterprise.template.model.TemplateNode.TemplateText
import io.ralraro.enterprise.template2.TemplateToken
import io.ralraro.enterprise.template2.TokenKind

class TemplateParser(
    private val tokens: List<TemplateToken>,
) {
    fun parse(): TemplateDocument {
        // Starts at position zero with no nodes, and the document range is then derived from the
        // nodes found.
        val result = parseItems(items = emptyList(), start = TemplateTokenCursor())
        return TemplateDocument(
            parts = result.value,
            range = templateRange(result.value),
        )
    }

    private tailrec fun parseItems(
        items: List<TemplateNode>,
        start: TemplateTokenCursor,
    ): Parsed<List<TemplateNode>> {
        // The list must end with an EOF token, because without one the cursor runs past the end
        // and tokenAt throws.
        if (isTokenType(start, TokenKind.EOF)) {
            return Parsed(items, start)
        }

        val item = parseItem(start)
        // Each node is appended to a new list, and the call is tail-recursive, so long templates
        // don't grow the stack.
        return parseItems(items = items + item.value, start = item.next)
    }

    private fun parseItem(cursor: TemplateTokenCursor): Parsed<TemplateNode> =
        when (tokenAt(cursor).kind) {
            TokenKind.TEXT -> parseText(cursor)
            TokenKind.TEMPLATE_START -> parseExpression(cursor)
            TokenKind.EOF -> failAt(cursor, "Unexpected end of template")
            else -> failAt(cursor, "Unexpected token outside template expression")
        }

    private fun parseText(cursor: TemplateTokenCursor): Parsed<TemplateText> {
        val token = expectToken(cursor, TokenKind.TEXT, "Expected text")
        return Parsed(
            TemplateText(
                text = token.value.text,
                range = token.value.range,
            ),
            next = token.next,
        )
    }

    /**
     * Accepts `${` ws? name (ws? `|` ws? name)* ws? `:` ws? default `}`. The closing brace must
     * directly follow the default token, since no whitespace is skipped there. The range runs from
     * the start of `${` to the end of `}`.
     */
    private fun parseExpression(cursor: TemplateTokenCursor): Parsed<TemplateExpression> {
        val start = expectToken(cursor, TokenKind.TEMPLATE_START, "Expected '\${'")
        val lookups = parseLookupNames(start.next)
        val defaultValue = parseDefault(lookups.next)
        val end = expectToken(defaultValue.next, TokenKind.TEMPLATE_END, "Expected '}' to close template expression")

        return Parsed(
            value = TemplateExpression(
                range = TextRange(
                    start = start.value.range.start,
                    end = end.value.range.end,
                ),
                lookups = lookups.value,
                defaultValue = defaultValue.value,
            ),
            next = end.next,
        )
    }

    private fun parseLookupNames(cursor: TemplateTokenCursor): Parsed<List<TemplateLookup>> {
        val first = expectToken(
            skipWhitespace(cursor),
            TokenKind.LOOKUP_NAME,
            "Expected lookup name after '\${'",
        )

        return parseLookupList(
            cursor = first.next,
            lookups = listOf(
                TemplateLookup(
                    name = first.value.text,
                    range = first.value.range,
                ),
            ),
        )
    }

    private tailrec fun parseLookupList(
        cursor: TemplateTokenCursor,
        lookups: List<TemplateLookup>,
    ): Parsed<List<TemplateLookup>> {
        val afterWhitespace = skipWhitespace(cursor)
        // The lookup list ends at the first non-pipe token, and the returned cursor already points
        // past any trailing whitespace.
        if (!isTokenType(afterWhitespace, TokenKind.PIPE)) {
            return Parsed(lookups, afterWhitespace)
        }

        // A pipe must be followed by a name, so a trailing `|` before `:` is an error.
        val name = expectToken(
            skipWhitespace(afterWhitespace.advance()),
            TokenKind.LOOKUP_NAME,
            "Expected one or more lookup names after '|'",
        )

        return parseLookupList(
            cursor = name.next,
            lookups = lookups + TemplateLookup(
                name = name.value.text,
                range = name.value.range,
            ),
        )
    }

    private fun parseDefault(cursor: TemplateTokenCursor): Parsed<TemplateDefaultValue> {
        val afterLookupWhitespace = skipWhitespace(cursor)
        // Reaching `}` straight after the lookups means the default is missing, and the error is
        // reported at the brace.
        if (isTokenType(afterLookupWhitespace, TokenKind.TEMPLATE_END)) {
            failAt(afterLookupWhitespace, "Expected ':' followed by a default value after lookup name(s)")
        }

        val colon = expectToken(
            afterLookupWhitespace,
            TokenKind.COLON,
            "Expected ':' followed by a default value after lookup name(s)",
        )

        val value = expectToken(
            skipWhitespace(colon.next),
            TokenKind.DEFAULT_VALUE,
            "Expected default value after ':'",
        )
        // A whitespace-only default trims to empty and is rejected, so every stored default has at
        // least one non-whitespace character.
        val trimmedValue = value.value.text.trim()
        if (trimmedValue.isEmpty()) {
            failAtToken(value.value, "Expected default value after ':'")
        }

        return Parsed(
            value = TemplateDefaultValue(
                raw = trimmedValue,
                range = trimmedRange(value.value.range, value.value.text),
            ),
            next = value.next,
        )
    }

    private tailrec fun skipWhitespace(cursor: TemplateTokenCursor): TemplateTokenCursor =
        if (isTokenType(cursor, TokenKind.WHITESPACE)) {
            skipWhitespace(cursor.advance())
        } else {
            cursor
        }

    /**
     * checkNotNull in the cursor throws IllegalStateException past the end. It is rethrown as a
     * parse error located at the last token.
     */
    private fun tokenAt(cursor: TemplateTokenCursor): TemplateToken =
        try {
            cursor.currentToken(tokens)
        } catch (e: IllegalStateException) {
            failAt(cursor, "Parser cursor moved past the end of the token stream")
        }

    private fun isTokenType(cursor: TemplateTokenCursor, kind: TokenKind): Boolean =
        tokenAt(cursor).kind == kind

    private fun expectToken(
        cursor: TemplateTokenCursor,
        type: TokenKind,
        message: String,
    ): Parsed<TemplateToken> {
        // On success the cursor moves exactly one token, and on a mismatch the error points at the
        // token actually found.
        val token = tokenAt(cursor)
        if (token.kind != type) {
            failAtToken(token, message)
        }

        return Parsed(
            value = token,
            next = cursor.advance(),
        )
    }

    private fun failAt(cursor: TemplateTokenCursor, message: String): Nothing =
        throw TemplateParseException(
            TemplateDiagnostic(
                message = message,
                range = locationAt(cursor),
            ),
        )

    private fun failAtToken(token: TemplateToken, message: String): Nothing =
        throw TemplateParseException(
            TemplateDiagnostic(
                message = message,
                range = token.range,
            ),
        )

    /**
     * With no nodes, for example a list holding only EOF, the document takes the first token's
     * range. With no tokens at all, it gets a zero-width range at offset 0.
     */
    private fun templateRange(items: List<TemplateNode>): TextRange {
        if (items.isNotEmpty())
            return TextRange(
                start = items.first().range.start,
                end = items.last().range.end,
            )

        if (tokens.isNotEmpty())
            return tokens.first().range

        return TextRange.at(0)
    }

    /**
     * A past-the-end position falls back to the last token's range, and an empty token list falls
     * back to offset 0.
     */
    private fun locationAt(cursor: TemplateTokenCursor): TextRange =
        tokens.getOrNull(cursor.position)?.range ?: tokens.lastOrNull()?.range ?: TextRange.at(0)

    // Narrows the range to the non-whitespace part of the text.
    private fun trimmedRange(range: TextRange, text: String): TextRange {
        // Example: a range starting at 10 with text "  x " has its first non-whitespace character
        // at index 2, so the new start is 12.
        val firstNonWhitespace = text.indexOfFirst { !it.isWhitespace() }
        // Whitespace-only text yields an empty range at the text's end.
        if (firstNonWhitespace == -1) {
            return TextRange.at(range.start + text.length)
        }

        val lastNonWhitespace = text.indexOfLast { !it.isWhitespace() }
        return TextRange(
            start = range.start + firstNonWhitespace,
            end = range.start + lastNonWhitespace,
        )
    }
}
