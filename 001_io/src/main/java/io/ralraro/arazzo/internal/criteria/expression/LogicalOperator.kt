/*
 * Maps the two logical operators to the symbols that spell them in source text.
 */
package io.ralraro.arazzo.internal.criteria.expression

enum class LogicalOperator(val symbol: String) {
    AND("&&"),
    OR("||"),
}
