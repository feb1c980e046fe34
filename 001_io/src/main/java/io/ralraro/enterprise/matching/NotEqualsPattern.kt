/*
 * Pattern for the NOT_EQUALS comparison, reporting its label as "neq".
 */
package io.ralraro.enterprise.matching

class NotEqualsPattern: MatchTypedPattern(ComparisonType.NOT_EQUALS) {
    private val symbol = "neq"
    override val label: String
        get() = symbol
}
