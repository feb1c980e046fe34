/*
 * Equality matcher type whose keyword label is "eq".
 */
package io.ralraro.enterprise.matching

internal class EqualsKeywordMatcher : MatchTypedPattern(ComparisonType.EQUALS) {
    override val label: String = "eq"
}
