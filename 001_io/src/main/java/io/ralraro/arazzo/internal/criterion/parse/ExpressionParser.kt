package io.ralraro.arazzo.internal.criterion.parse

import io.ralraro.arazzo.internal.criteria.expression.ComparisonOperator
import io.ralraro.arazzo.internal.criteria.expression.Expression
import io.ralraro.arazzo.internal.criteria.expression.LogicalOperator
import io.ralraro.arazzo.internal.criteria.expression.Value
import io.ralraro.arazzo.internal.criterion.CriterionResult
import io.ralraro.arazzo.internal.criterion2.Token
import io.ralraro.arazzo.internal.criterion2.TokenKind

/**
 * Recursive-descent parser. Precedence from loosest to tightest is OR, AND, a single comparison,
 * prefix '!', then postfix '.name', '.N' and '[N]' access. Parse errors are thrown internally and
 * returned as a Failure holding one diagnostic.
 */
internal class ExpressionParser(source: String, tokens: List<Token>) {
    private val tokenStream = TokenStream(source, tokens)
    private val dollarParser = OperandParser(tokenStream)

    fun parse(): CriterionResult<Expression> {
        return try {
            val parsed = parseExpression(TokenCursor())
            val trailing = tokenStream.skipWhitespace(parsed.next)
            val token = tokenStream.tokenAt(trailing)
            // The whole token list must be consumed. For example, "a == b == c" stops after the
            // first comparison and fails here on the second '=='.
            if (token.kind != TokenKind.EOF) tokenStream.throwError(token, "Unexpected token after expression")
            CriterionResult.Success(parsed.value)
        } catch (ex: CriterionParseException) {
            CriterionResult.Failure(listOf(ex.error))
        }
    }

    private fun parseExpression(cursor: TokenCursor): ParseResult<Expression> = parseOr(cursor)

    private fun parseOr(cursor: TokenCursor): ParseResult<Expression> {
        val left = parseAnd(cursor)
        return parseOrTail(left.value, left.next)
    }

    private fun parseOrTail(left: Expression, cursor: TokenCursor): ParseResult<Expression> {
        var expr = left
        var current = cursor
        while (true) {
            val skipped = tokenStream.skipWhitespace(current)
            // The loop makes OR left-associative: "a || b || c" builds ((a || b) || c). The
            // returned cursor sits after any whitespace already skipped.
            if (tokenStream.tokenAt(skipped).kind != TokenKind.OR) return ParseResult(expr, skipped)
            val right = parseAnd(skipped.advance())
            val range = tokenStream.mergeSpans(expr.range, right.value.range)
            expr = Expression.Logical(expr, LogicalOperator.OR, right.value, range)
            current = right.next
        }
    }

    private fun parseAnd(cursor: TokenCursor): ParseResult<Expression> {
        val left = parseComparison(cursor)
        return parseAndTail(left.value, left.next)
    }

    private fun parseAndTail(left: Expression, cursor: TokenCursor): ParseResult<Expression> {
        var expr = left
        var current = cursor
        while (true) {
            val skipped = tokenStream.skipWhitespace(current)
            // AND operands are comparisons, so AND binds tighter than OR: "a || b && c" groups as
            // a || (b && c).
            if (tokenStream.tokenAt(skipped).kind != TokenKind.AND) return ParseResult(expr, skipped)
            val right = parseComparison(skipped.advance())
            val range = tokenStream.mergeSpans(expr.range, right.value.range)
            expr = Expression.Logical(expr, LogicalOperator.AND, right.value, range)
            current = right.next
        }
    }

    private fun parseComparison(cursor: TokenCursor): ParseResult<Expression> {
        val left = parseUnary(cursor)
        val opStart = tokenStream.skipWhitespace(left.next)
        val opToken = tokenStream.tokenAt(opStart)
        val operator = when (opToken.kind) {
            TokenKind.EQ -> ComparisonOperator.EQ
            TokenKind.NEQ -> ComparisonOperator.NEQ
            TokenKind.LT -> ComparisonOperator.LT
            TokenKind.LTE -> ComparisonOperator.LTE
            TokenKind.GT -> ComparisonOperator.GT
            TokenKind.GTE -> ComparisonOperator.GTE
            else -> return ParseResult(left.value, left.next)
        }
        val rightStart = tokenStream.skipWhitespace(opStart.advance())
        val rightToken = tokenStream.tokenAt(rightStart)
        // This is checked before parsing so the message names the operator, rather than the
        // generic message from parsePrimary.
        if (!tokenStream.startsOperand(rightToken.kind)) {
            tokenStream.throwError(rightToken, "Expected expression or scalar literal value after '${opToken.text}'", )
        }
        val right = parseUnary(rightStart)
        val range = tokenStream.mergeSpans(left.value.range, right.value.range)
        return ParseResult(Expression.Comparison(left.value, operator, right.value, range), right.next)
    }

    private fun parseUnary(cursor: TokenCursor): ParseResult<Expression> {
        val skipped = tokenStream.skipWhitespace(cursor)
        val token = tokenStream.tokenAt(skipped)
        // '!' recurses, so "!!x" nests twice. It applies to the postfix-extended operand, so
        // "!$a.b" negates the access. The range starts at the '!'.
        if (token.kind == TokenKind.BANG) {
            val inner = parseUnary(skipped.advance())
            val range = tokenStream.mergeSpans(token.range, inner.value.range)
            return ParseResult(Expression.Not(inner.value, range), inner.next)
        }
        val primary = parsePrimary(skipped)
        return parsePostfix(primary.value, primary.next)
    }

    private fun parsePostfix(base: Expression, cursor: TokenCursor): ParseResult<Expression> {
        var expr = base
        var current = cursor
        while (true) {
            val skipped = tokenStream.skipWhitespace(current)
            when (tokenStream.tokenAt(skipped).kind) {
                TokenKind.DOT -> {
                    // The name is read directly after the dot, with no whitespace skipped. That is
                    // why the cursor advances by exactly 2 below.
                    val nameToken = tokenStream.tokenAt(skipped.advance())
                    expr = when (nameToken.kind) {
                        TokenKind.IDENTIFIER -> Expression.Access(expr, nameToken.text, tokenStream.mergeSpans(expr.range, nameToken.range))

                        TokenKind.NUMBER -> {
                            // A numeric segment such as ".0" becomes an index. Text that does not
                            // fit an Int fails here.
                            val index = nameToken.text.toIntOrNull() ?: tokenStream.throwError(nameToken, "Expected array index after '.'")
                            Expression.Index(expr, index, tokenStream.mergeSpans(expr.range, nameToken.range))
                        }

                        else -> tokenStream.throwError(nameToken, "Unexpected token '${nameToken.text}'")
                    }
                    current = skipped.advance(2)
                }

                TokenKind.LEFT_BRACKET -> {
                    val indexToken = tokenStream.tokenAt(skipped.advance())
                    if (indexToken.kind != TokenKind.NUMBER) {
                        tokenStream.throwError(indexToken, "Expected array index after '['")
                    }
                    val index = indexToken.text.toIntOrNull() ?: run {
                        tokenStream.throwError(indexToken, "Expected array index after '['")
                    }
                    // Whitespace is allowed before ']' but not between '[' and the number.
                    val closeStart = tokenStream.skipWhitespace(skipped.advance(2))
                    val closeToken = tokenStream.tokenAt(closeStart)
                    if (closeToken.kind != TokenKind.RIGHT_BRACKET) {
                        tokenStream.throwError(closeToken, "Expected ']' after array index")
                    }
                    expr = Expression.Index(expr, index, tokenStream.mergeSpans(expr.range, closeToken.range))
                    current = closeStart.advance()
                }

                else -> return ParseResult(expr, skipped)
            }
        }
    }

    private fun parsePrimary(cursor: TokenCursor): ParseResult<Expression> {
        val skipped = tokenStream.skipWhitespace(cursor)
        val token = tokenStream.tokenAt(skipped)
        return when (token.kind) {
            // Postfix access still applies to what the OperandParser returns, because parseUnary
            // calls parsePostfix afterwards.
            TokenKind.DOLLAR -> dollarParser.parse(skipped)
            TokenKind.STRING, TokenKind.NUMBER, TokenKind.BOOLEAN, TokenKind.NULL -> parseLiteral(token, skipped)
            TokenKind.LEFT_PAREN -> {
                val inner = parseExpression(skipped.advance())
                val closeStart = tokenStream.skipWhitespace(inner.next)
                val closeToken = tokenStream.tokenAt(closeStart)
                if (closeToken.kind != TokenKind.RIGHT_PAREN) {
                    tokenStream.throwError(closeToken, "Expected ')' to close grouped expression")
                }
                // The parentheses leave no node of their own. The group's range is the inner
                // expression's range and excludes the parentheses.
                ParseResult(inner.value, closeStart.advance())
            }

            else -> tokenStream.throwError(token, "Unexpected token '${token.text}'")
        }
    }

    private fun parseLiteral(token: Token, cursor: TokenCursor): ParseResult<Expression> {
        return when (token.kind) {
            // The number is kept as its source text.
            TokenKind.NUMBER -> ParseResult(Expression.Literal(Value.NumberValue(token.text), token.range), cursor.advance())
            TokenKind.STRING -> ParseResult(
                Expression.Literal(Value.StringValue(token.text, unescapeString(token.text)), token.range),
                cursor.advance()
            )

            TokenKind.BOOLEAN -> ParseResult(
                Expression.Literal(Value.BooleanValue(token.text.equals("true", ignoreCase = true)), token.range),
                cursor.advance()
            )

            TokenKind.NULL -> ParseResult(Expression.Literal(Value.NullValue, token.range), cursor.advance())
            else -> tokenStream.throwError(token, "Unexpected token '${token.text}' expected string, number, boolean, or null")
        }
    }

    // Strips the surrounding quotes and resolves doubled quotes and backslash escapes.
    private fun unescapeString(input: String): String {
        // Only one quote is removed from each end.
        val raw = input.removePrefix("'").removeSuffix("'")
        val sb = StringBuilder()
        var i = 0
        while (i < raw.length) {
            val ch = raw[i]
            // For example, 'it''s' gives it's and 'a\\b' gives a\b. A backslash before any other
            // character, or at the end, is kept as is, so '\n' stays two characters.
            if (ch == '\'' && i + 1 < raw.length && raw[i + 1] == '\'') {
                sb.append('\'')
                i += 2
                continue
            }

            if (ch == '\\' && i + 1 < raw.length) {
                val next = raw[i + 1]
                if (next == '\'' || next == '\\') {
                    sb.append(next)
                    i += 2
                    continue
                }
            }

            sb.append(ch)
            i++
        }
        return sb.toString()
    }
}
