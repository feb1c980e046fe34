/*
 * Parses a runtime operand that begins with '$' into an Expression.RuntimeOperand, choosing a
 * helper by the root identifier. Each helper reads tokens through the shared TokenStream and
 * collects path segments and, for some roots, an optional '#/' JSON Pointer fragment. It returns a
 * ParseResult whose cursor lets the caller go on from the first unread token. All helpers finish
 * in createOperand, which builds the text range from the '$' to the last consumed token and slices
 * the raw source text. Failures go through parser.throwError rather than a returned value.
 */
package io.ralraro.arazzo.internal.criterion.parse

import com.fasterxml.jackson.core.JsonPointer
import io.ralraro.arazzo.internal.criteria.expression.Expression
import io.ralraro.arazzo.internal.criteria.expression.RuntimeOperandPath
import io.ralraro.arazzo.internal.criterion.TextRange
import io.ralraro.arazzo.internal.criterion2.Token
import io.ralraro.arazzo.internal.criterion2.TokenKind

internal class OperandParser(private val parser: TokenStream) {
    fun parse(cursor: TokenCursor): ParseResult<Expression> {
        val dollar = parser.expectToken(cursor, TokenKind.DOLLAR, "Expected runtime operand after '$'")
        val root = parser.expectIdentifier(dollar.next, "Expected runtime operand after '$'")
        // The root is matched after lowercasing, so '$StatusCode' and '$statuscode' take the same
        // branch, while later keyword checks such as 'outputs' compare exactly.
        return when (root.token.text.lowercase()) {
            "url", "method", "statuscode", "self" -> parseSimpleOperand(root, dollar.token.range.start)
            "workflows" -> parseWorkflowOperand(dollar, root)
            "steps" -> parseStepOutputOperand(dollar, root)
            "inputs" -> parseNamedOperand(dollar, root, "input")
            "outputs" -> parseNamedOperand(dollar, root, "output")
            "request", "response", "message" -> parseSourceKind(dollar, root)
            else -> parser.throwError(root.token, "Unknown runtime operand root '${root.token.text}'")
        }
    }

    /**
     * Simple roots have no segments and no pointer, so '$url' yields root 'url', an empty path and
     * a range from the '$' to the end of 'url'.
     */
    private fun parseSimpleOperand(root: ParsedToken, start: Int): ParseResult<Expression> {
        return createOperand(token = root.token, start = start, next = root.next, path = emptyList(), pointer = null)
    }

    private fun parseSourceKind(dollar: ParsedToken, root: ParsedToken): ParseResult<Expression> {
        val sourceKind = parser.expectDottedIdentifier(
            cursor = root.next,
            message = "Expected source kind after '$${root.token.text}.'",
        )
        // The source kind is matched case-insensitively, but the path keeps its original text, so
        // '$response.Body' stores segment 'Body'.
        return when (sourceKind.token.text.lowercase()) {
            "header" -> parseHeaderOperand(dollar, root, sourceKind)
            "path", "query" -> parseQueryOrPathOperand(dollar, root, sourceKind)
            "body", "payload", "status" -> parseSourceOperand(dollar, root, sourceKind)
            else -> parser.throwError(sourceKind.token, "Unknown runtime operand root '${root.token.text}.${sourceKind.token.text}'")
        }
    }

    private fun parseSourceOperand(dollar: ParsedToken, root: ParsedToken, sourceKind: ParsedToken): ParseResult<Expression> {
        // Whitespace is skipped only to look for a pointer fragment, as in '$response.body #/id'.
        val whitespace = parser.skipWhitespace(sourceKind.next)
        val token = parser.tokenAt(whitespace)
        if (token.kind == TokenKind.HASH_POINTER) {
            validateJsonPointer(token)
            return createOperand(
                token = root.token,
                start = dollar.token.range.start,
                next = whitespace.advance(),
                path = listOf(sourceKind.token.text),
                pointer = token.text,
            )
        }

        // Without a pointer the cursor goes back to just after the source kind, so skipped
        // whitespace is left for the caller to read.
        return createOperand(
            token = root.token,
            start = dollar.token.range.start,
            next = sourceKind.next,
            path = listOf(sourceKind.token.text),
            pointer = null,
        )
    }

    private fun parseHeaderOperand(dollar: ParsedToken, root: ParsedToken, sourceKind: ParsedToken): ParseResult<Expression> {
        // Header names may span several dotted identifiers, and all of them are appended after the
        // source kind in the path.
        val segments = parseDottedName(
            cursor = sourceKind.next,
            message = "Expected name after '$${root.token.text}.${sourceKind.token.text}.'",
        )
        return createOperand(
            token = root.token,
            start = dollar.token.range.start,
            next = segments.next,
            path = listOf(sourceKind.token.text) + segments.value,
            pointer = null,
        )
    }

    private fun parseQueryOrPathOperand(dollar: ParsedToken, root: ParsedToken, sourceKind: ParsedToken): ParseResult<Expression> {
        // The name after the explicit DOT is taken as raw source text up to the next terminator,
        // so it becomes one path segment whatever tokens it spans.
        val name = parseTextRange(
            cursor = parser.expectToken(
                cursor = sourceKind.next,
                kind = TokenKind.DOT,
                message = "Expected name after '$${root.token.text}.${sourceKind.token.text}.'",
            ).next,
            message = "Expected name after '$${root.token.text}.${sourceKind.token.text}.'",
        )
        return createOperand(
            token = root.token,
            start = dollar.token.range.start,
            next = name.next,
            path = listOf(sourceKind.token.text, name.value),
            pointer = null,
        )
    }

    /**
     * Used for '$inputs' and '$outputs'. The name argument only shapes the error message, and the
     * path holds just the dotted segments because the root is stored separately.
     */
    private fun parseNamedOperand(dollar: ParsedToken, root: ParsedToken, name: String): ParseResult<Expression> {
        val segments = parseDottedName(
            cursor = root.next,
            message = "Expected $name name after '$${root.token.text}.'",
        )
        val pointer = parsePointerFragment(segments.next)
        return createOperand(
            token = root.token,
            start = dollar.token.range.start,
            next = pointer.next,
            path = segments.value,
            pointer = pointer.pointer,
        )
    }

    /**
     * Expects the form steps.<id>.outputs.<name>[#pointer], and the path becomes [id, 'outputs',
     * name segments...].
     */
    private fun parseStepOutputOperand(dollar: ParsedToken, root: ParsedToken): ParseResult<Expression> {
        val stepId = parser.expectDottedIdentifier(
            cursor = root.next,
            message = "Expected step id after '$${root.token.text}.'",
        )
        val outputsToken = parser.expectDottedIdentifier(
            cursor = stepId.next,
            message = "Expected 'outputs' after step id '${stepId.token.text}'",
        )
        // The comparison is case-sensitive, so 'Outputs' is rejected here even though the root
        // match was case-insensitive.
        if (outputsToken.token.text != "outputs") {
            parser.throwError(outputsToken.token, "Expected 'outputs' after step id '${stepId.token.text}'")
        }
        val outputName = parseDottedName(
            cursor = outputsToken.next,
            message = "Expected output name after '$${root.token.text}.${stepId.token.text}.outputs.'",
        )
        val pointer = parsePointerFragment(outputName.next)
        return createOperand(
            token = root.token,
            start = dollar.token.range.start,
            next = pointer.next,
            path = listOf(stepId.token.text, outputsToken.token.text) + outputName.value,
            pointer = pointer.pointer,
        )
    }

    private fun parseWorkflowOperand(dollar: ParsedToken, root: ParsedToken): ParseResult<Expression> {
        val workflowId = parser.expectDottedIdentifier(
            cursor = root.next,
            message = "Expected workflow id after '$${root.token.text}.'",
        )
        val collectionToken = parser.expectDottedIdentifier(
            cursor = workflowId.next,
            message = "Expected 'inputs' or 'outputs' after workflow id '${workflowId.token.text}'",
        )
        val collectionName = collectionToken.token.text
        // Only the exact words 'inputs' or 'outputs' pass, so '$workflows.w1.Inputs.x' is an
        // error.
        if (collectionName != "inputs" && collectionName != "outputs") {
            parser.throwError(collectionToken.token, "Expected 'inputs' or 'outputs' after workflow id '${workflowId.token.text}'")
        }
        val valueName = parseDottedName(
            cursor = collectionToken.next,
            message = "Expected ${collectionName.dropLast(1)} name after '$${root.token.text}.${workflowId.token.text}.$collectionName.'",
        )
        val pointer = parsePointerFragment(valueName.next)
        return createOperand(
            token = root.token,
            start = dollar.token.range.start,
            next = pointer.next,
            path = listOf(workflowId.token.text, collectionName) + valueName.value,
            pointer = pointer.pointer,
        )
    }

    /**
     * At least one segment is required; further '.identifier' pairs are then taken greedily.
     */
    private fun parseDottedName(cursor: TokenCursor, message: String): ParseResult<List<String>> {
        val first = parser.expectDottedIdentifier(cursor, message)
        return parseDottedPath(segments = listOf(first.token.text), next = first.next)
    }

    /**
     * A DOT that is not followed by an IDENTIFIER is not consumed, so the caller still sees it.
     */
    private fun parseDottedPath(segments: List<String>, next: TokenCursor): ParseResult<List<String>> {
        var segmentList = segments
        var cursor = next
        while (true) {
            val current = parser.skipWhitespace(cursor)
            // When no DOT follows, the returned cursor sits after the skipped whitespace.
            if (parser.tokenAt(current).kind != TokenKind.DOT) {
                return ParseResult(segmentList, current)
            }
            // The token right after the DOT is checked without skipping whitespace.
            val sibling = parser.tokenAt(current.advance())
            if (sibling.kind != TokenKind.IDENTIFIER) {
                return ParseResult(segmentList, current)
            }
            segmentList = segmentList + sibling.text
            // advance(2) steps past the DOT and the identifier just added.
            cursor = current.advance(2)
        }
    }

    /**
     * When no pointer follows, the cursor after the skipped whitespace is returned with a null
     * pointer.
     */
    private fun parsePointerFragment(cursor: TokenCursor): PointerResult {
        val whitespace = parser.skipWhitespace(cursor)
        val token = parser.tokenAt(whitespace)
        if (token.kind != TokenKind.HASH_POINTER) {
            return PointerResult(whitespace, null)
        }

        validateJsonPointer(token)
        return PointerResult(whitespace.advance(), token.text)
    }

    private fun createOperand(
        token: Token,
        start: Int,
        next: TokenCursor,
        path: List<String>,
        pointer: String?,
    ): ParseResult<Expression> {
        // The range end comes from the token before next, so next must point just past the last
        // consumed token. For '$steps.s1.outputs.id' the range ends at the end of 'id'.
        val last = parser.tokenBefore(next)
        val range = TextRange(start, last.range.end)
        val operandPath = RuntimeOperandPath(
            raw = parser.sourceSlice(start, last.range.end),
            root = token.text,
            segments = path,
            pointer = pointer,
            range = range,
        )
        return ParseResult(Expression.RuntimeOperand(operandPath, range), next)
    }

    /**
     * The text must start with '#/', and the rest after '#' must compile as a Jackson JsonPointer.
     * Any throwable from compiling becomes a parse error on the pointer token.
     */
    private fun validateJsonPointer(token: Token) {
        val pointer = token.text
        if (!pointer.startsWith("#/")) {
            parser.throwError(token, "Expected JSON Pointer to start with '#/'")
        }
        try {
            JsonPointer.compile(pointer.removePrefix("#"))
        } catch (ex: Throwable) {
            parser.throwError(token, "Invalid JSON Pointer: ${ex.message}")
        }
    }

    // Takes the raw source text from the cursor up to the next terminator token.
    private fun parseTextRange(cursor: TokenCursor, message: String): ParseResult<String> {
        val start = parser.skipWhitespace(cursor)
        val firstToken = parser.tokenAt(start)
        // A name that hits a terminator straight away is an error, as in '$request.query. == 1'.
        if (firstToken.isTerminator()) {
            parser.throwError(firstToken, message)
        }

        val end = skipToTerminator(start)
        val lastToken = parser.tokenBefore(end)
        // The slice runs from the start of the first token to the end of the last one before the
        // terminator, so spacing between the name's tokens is kept.
        return ParseResult(parser.sourceSlice(firstToken.range.start, lastToken.range.end), end)
    }

    private fun skipToTerminator(cursor: TokenCursor): TokenCursor {
        var current = cursor
        // The loop relies on the stream ending in EOF, which counts as a terminator.
        while (!parser.tokenAt(current).isTerminator()) {
            current = current.advance()
        }
        return current
    }

    private fun Token.isTerminator(): Boolean {
        // DOLLAR and HASH_POINTER also end a name, so a following operand or pointer is not
        // absorbed into a path or query name.
        return when (kind) {
            TokenKind.EOF,
            TokenKind.EQ,
            TokenKind.NEQ,
            TokenKind.LT,
            TokenKind.LTE,
            TokenKind.GT,
            TokenKind.GTE,
            TokenKind.AND,
            TokenKind.OR,
            TokenKind.RIGHT_PAREN,
            TokenKind.RIGHT_BRACKET,
            TokenKind.LEFT_PAREN,
            TokenKind.LEFT_BRACE,
            TokenKind.RIGHT_BRACE,
            TokenKind.BANG,
            TokenKind.DOLLAR,
            TokenKind.HASH_POINTER -> true
            else -> false
        }
    }
}
