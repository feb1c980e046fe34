/*
 * Parses condition strings into an Expression tree using a regex tokenizer followed by recursive
 * descent. create first runs format, which tokenizes the text and rebuilds it with no whitespace.
 * While rebuilding, format passes identifiers through PathSegment.parser.toExpression and
 * re-escapes string quotes. The constructor then tokenizes that result into tokens. parse walks
 * those tokens with the mutable position cursor through parseOr, parseAnd, parseComparison and
 * parseUnary, so || binds loosest and ! tightest. An instance is single-use: position is never
 * reset, so a second parse call starts at the end and throws.
 */
package io.ralraro.arazzo.internal.criteria

import io.ralraro.arazzo.internal.path.PathSegment
import kotlin.reflect.KClass

class ExpressionParser private constructor(private val source: String) {
    companion object {
        fun create(source: String): ExpressionParser {
            return ExpressionParser(format(source))
        }

        fun parse(source: String): Expression {
            return create(source).parse()
        }

        private fun toToken(result: MatchResult): Token {
            return when {
                result.groups[1] != null -> {
                    // Group 1 accepts any run of digits and dots: "42" becomes Int 42 and "3.5"
                    // becomes Double 3.5, while "1.2.3" or a value beyond Int range throws
                    // NumberFormatException.
                    val value = result.groups[1]!!.value
                    Token.Number(
                        if (value.contains('.')) value.toDouble()
                        else value.toInt()
                    )
                }
                result.groups[2] != null -> {
                    // Replace escaped quotes with single quotes
                    val unescapedValue = result.groups[2]!!.value.replace("''", "\'")
                    // For 'it''s', group 2 holds it''s and the token value becomes it's.
                    Token.StringLiteral(unescapedValue)
                }
                result.groups[3] != null -> Token.Identifier(result.groups[3]!!.value.replace("?", ""))
                result.groups[4] != null -> Token.Operator(result.groups[4]!!.value)
                result.groups[5] != null -> Token.Logical(result.groups[5]!!.value)
                result.groups[6] != null -> Token.Group(result.groups[6]!!.value[0])
                else -> throw IllegalArgumentException("Invalid token found at index ${result.range.first}")
            }
        }

        fun format(
            source: String,
        ): String {
            // This parser instance is used only to tokenize. Joining the tokens drops all spacing
            // between them, so x > 2 comes out as the rewritten identifier followed by >2.
            val tokens = ExpressionParser(source).tokenize(source)
            val stringBuilder = StringBuilder()
            for (token in tokens) {
                when (token) {
                    is Token.Identifier -> stringBuilder.append(PathSegment.parser.toExpression(token.name))
                    is Token.StringLiteral -> stringBuilder.append("'${token.value.replace("'", "''")}'")
                    is Token.Number -> stringBuilder.append(token.value)
                    is Token.Operator -> stringBuilder.append(token.symbol)
                    is Token.Logical -> stringBuilder.append(token.symbol)
                    is Token.Group -> stringBuilder.append(token.symbol)
                }
            }
            return stringBuilder.toString()
        }
    }

    /**
     * Tokenized once at construction; parsing only moves position over this list.
     */
    private val tokens = tokenize(source)
    private var position = 0

    fun parse(): Expression {
        val expression = parseExpression()
        // Trailing tokens are an error: for a b, a is parsed and the leftover b throws here.
        if (position < tokens.size) throw RuntimeException("Unexpected token: ${peek()}")
        return expression
    }

    /**
     * Returns a fresh tokenization of the stored source, which after create is the formatted text.
     */
    fun tokenizeSource(): List<Token> = tokenize(source)

    private fun tokenize(input: String): List<Token> {
        // Alternatives are tried in order, so two-character operators such as <= are listed before
        // < and !, and a leading $ stays part of the identifier.
        val regex =
            """\s*(?:([\d.]+)|'((?:''|[^'])*)'|([${'$'}]?[a-zA-Z_][\w.\[\]#/~-]*)|(==|!=|<=|>=|<|>|!)|(&&|\|\|)|([()]))""".toRegex()
        return regex.findAll(input).map { toToken(it) }.toList()
    }

    private fun parseExpression(): Expression {
        return parseOr()
    }

    private fun parseOr(): Expression {
        var expression = parseAnd()
        // Left-associative: a || b || c folds to Logical(Logical(a, ||, b), ||, c). Each operand
        // goes through parseAnd, so a || b && c groups as a || (b && c).
        while (match(Token.Logical::class, "||")) {
            val operator = previous() as Token.Logical
            val right = parseAnd()
            expression = Expression.Logical(expression, operator.symbol, right)
        }
        return expression
    }

    private fun parseAnd(): Expression {
        var expression = parseComparison()
        while (match(Token.Logical::class, "&&")) {
            val operator = previous() as Token.Logical
            val right = parseComparison()
            expression = Expression.Logical(expression, operator.symbol, right)
        }
        return expression
    }

    private fun parseComparison(): Expression {
        val expression = parseUnary()
        // Comparisons do not chain. Only one operator is consumed, so a==b==c fails in parse on
        // the second ==.
        if (match(Token.Operator::class)) {
            val operator = previous() as Token.Operator
            val right = parseUnary()
            return Expression.Comparison(expression, operator.symbol, right)
        }
        return expression
    }

    private fun parseUnary(): Expression {
        if (match(Token.Operator::class, "!")) {
            // The recursion allows stacked negation: !!x becomes Not(Not(x)).
            return Expression.Not(parseUnary())
        }
        if (match(Token.Number::class)) {
            val token = previous() as Token.Number
            return Expression.NumberLiteral(token.value)
        }
        if (match(Token.StringLiteral::class)) {
            return Expression.StringLiteral((previous() as Token.StringLiteral).value)
        }
        if (match(Token.Identifier::class)) {
            val identifier = (previous() as Token.Identifier).name
            // The keyword checks ignore case, so NULL and True become literals, and any other name
            // stays an Identifier.
            return when (identifier.lowercase()) {
                "null" -> Expression.NullLiteral
                "true" -> Expression.BooleanLiteral(true)
                "false" -> Expression.BooleanLiteral(false)
                else -> Expression.Identifier(identifier)
            }
        }
        // A parenthesised group restarts at parseOr, so precedence starts over inside it.
        if (match(Token.Group::class, "(")) {
            val expr = parseExpression()
            expect(Token.Group::class, ")", "Expect ')' after expression.")
            return expr
        }
        // Separates running out of tokens, as in a ==, from a misplaced token such as ).
        if (position >= tokens.size) throw RuntimeException("Unexpected end of expression")
        throw RuntimeException("Unexpected token: ${peek()}")
    }

    private fun <T : Token> match(kClass: KClass<out T>, value: String? = null): Boolean {
        if (position >= tokens.size) return false
        val token = tokens[position]
        // Class equality is exact. With value null, any token of that kind matches. A value given
        // for a Number, StringLiteral or Identifier kind never matches.
        if (token::class != kClass) return false
        if (value != null) {
            val matches = when (token) {
                is Token.Logical -> token.symbol == value
                is Token.Operator -> token.symbol == value
                is Token.Group -> token.symbol.toString() == value
                else -> false
            }
            if (!matches) return false
        }
        // The cursor advances only on success, which lets previous() return the token just
        // matched.
        position++
        return true
    }

    private fun <T : Token> expect(kClass: KClass<out T>, value: String, message: String) {
        if (!match(kClass, value)) throw RuntimeException(message)
    }

    /**
     * peek assumes position is in range, and every caller checks the size first.
     */
    private fun peek(): Token = tokens[position]
    private fun previous(): Token = tokens[position - 1]
}
