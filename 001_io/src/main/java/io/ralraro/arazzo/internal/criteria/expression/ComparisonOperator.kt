package io.ralraro.arazzo.internal.criteria.expression

/**
 * Each comparison carries its written form, the label the typed operators are looked up by.
 */
enum class ComparisonOperator(val symbol: String) {
    EQ("=="),
    NEQ("!="),
    LT("<"),
    LTE("<="),
    GT(">"),
    GTE(">="),
}
