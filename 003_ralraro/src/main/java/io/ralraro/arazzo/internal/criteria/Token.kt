/*
 * Token kinds produced by ExpressionParser's regex; a Number holds an Int or a Double, and a Group
 * holds one parenthesis character.
 */
package io.ralraro.arazzo.internal.criteria

sealed class Token {
    data class Number(val value: kotlin.Number) : Token()
    data class StringLiteral(val value: String) : Token()
    data class Identifier(val name: String) : Token()
    data class Operator(val symbol: String) : Token()
    data class Logical(val symbol: String) : Token()
    data class Group(val symbol: Char) : Token()
}
