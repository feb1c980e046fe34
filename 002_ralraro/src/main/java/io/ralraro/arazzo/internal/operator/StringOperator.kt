/*
 * Implements string comparisons as enum constants. Each constant gives a predicate over any value,
 * a symbol, its opposite and an adjusted expected value meant to satisfy that predicate.
 * Non-String inputs never match. The regex constants compile the pattern inside each predicate
 * call, and their adjusted values come from generating a sample string for the pattern.
 */
package io.ralraro.arazzo.internal.operator

import io.ralraro.arazzo.internal.criteria.ValueMatcher
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.StringPattern

enum class StringOperator : ValueMatcher<String> {
    EQUALS {
        override fun toPredicate(expected: String): (Any) -> Boolean = { given -> given is String && given == expected }
        override fun negate(): ValueMatcher<String> = NOT_EQUALS
        override fun describe(): String = "=="
        override fun adjust(expected: String): String = expected
    },
    NOT_EQUALS {
        override fun toPredicate(expected: String): (Any) -> Boolean = { given -> given is String && given != expected }
        override fun negate(): ValueMatcher<String> = EQUALS
        override fun describe(): String = "!="
        // Appending X gives a string different from expected, for example abc becomes abcX.
        override fun adjust(expected: String): String = expected + "X"
    },
    REGEX {
        override fun toPredicate(expected: String): (Any) -> Boolean {
            // matches requires the whole string to fit the pattern, not just a substring. The
            // Regex is built again on every call.
            return { given -> given is String && given.matches(Regex(expected)) }
        }
        override fun negate(): ValueMatcher<String> = NOT_REGEX
        override fun describe(): String = "matches"
        // The result is a generated sample of the pattern, rendered as a string literal rather
        // than the raw pattern.
        override fun adjust(expected: String): String = quoteLiteral(expected)
    },
    NOT_REGEX {
        override fun toPredicate(expected: String): (Any) -> Boolean = { given -> given is String && !given.matches(Regex(expected)) }
        override fun negate(): ValueMatcher<String> = REGEX
        override fun describe(): String = "!matches"
        // A sample of the pattern followed by X, which usually falls outside the pattern.
        override fun adjust(expected: String): String = quoteLiteral(expected + "X")
    };

    protected fun quoteLiteral(value: String): String {
        // Builds a StringPattern from the value used as a regex, generates a string with a new
        // Resolver and returns it through toStringLiteral.
        return StringPattern(regex = value).generate(Resolver()).toStringLiteral()
    }

    companion object {
        fun fromSymbol(symbol: String): StringOperator {
            // Symbols are matched against describe(), so matches and !matches select the regex
            // constants. Any other unknown symbol throws.
            return entries.firstOrNull { it.describe() == symbol }
                ?: throw RuntimeException("Unknown string operator: $symbol")
        }
    }
}
