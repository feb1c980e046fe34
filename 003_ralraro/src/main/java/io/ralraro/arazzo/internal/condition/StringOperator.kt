/*
 * String comparison operators for conditions. Each entry pairs a predicate, a symbol label, its
 * opposite for negation, and a transform that builds a string meeting the operator. The regex
 * entries produce their samples through generateLiteral, which generates a string from the regex.
 * fromSymbol maps a label back to its entry.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Selector
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.StringPattern

enum class StringOperator : Selector<String> {
    EQUALS {
        override fun toPredicate(value: String): (Any) -> Boolean {
            // Non-string inputs never match, so the number 5 does not equal the string "5".
            return { it is String && it == value }
        }

        override val label: String
            get() = "=="

        override fun inverse(): Selector<String> {
            return NOT_EQUALS
        }

        override fun transform(value: String): String {
            return value
        }
    },
    NOT_EQUALS {
        override fun toPredicate(value: String): (Any) -> Boolean {
            return { it is String && it != value }
        }

        override val label: String
            get() = "!="

        override fun inverse(): Selector<String> {
            return EQUALS
        }

        override fun transform(value: String): String {
            // Appending X always changes the string, so "red" becomes "redX", which differs from
            // "red" as NOT_EQUALS requires.
            return "${value}X"
        }
    },
    /**
     * The whole string has to match the pattern. The inverse is NOT_REGEX on the same pattern.
     */
    REGEX {
        override fun toPredicate(value: String): (Any) -> Boolean {
            // The Regex is built inside the lambda, so the pattern is compiled again for every
            // value checked.
            return { it is String && Regex(value).matches(it) }
        }

        override val label: String
            get() = "matches"

        override fun inverse(): Selector<String> {
            return NOT_REGEX
        }

        override fun transform(value: String): String {
            return generateLiteral(value)
        }
    },
    NOT_REGEX {
        override fun toPredicate(value: String): (Any) -> Boolean {
            return { it is String && !Regex(value).matches(it) }
        }

        override val label: String
            get() = "!matches"

        override fun inverse(): Selector<String> {
            return REGEX
        }

        override fun transform(value: String): String {
            // A sample of the pattern followed by X, which usually falls outside the pattern.
            return generateLiteral("${value}X")
        }
    };

    companion object {
        fun fromSymbol(symbol: String): StringOperator {
            return StringOperator.entries
                .find { it.label == symbol } ?: throw RuntimeException("Unknown string operator: $symbol")
        }
    }

    // Generates a sample string for the given regex pattern.
    protected fun generateLiteral(value: String): String {
        // Builds a StringPattern from the regex alone, generates one value from it, and returns
        // that value as a string literal.
        return StringPattern(null, null, null, null, value).generate(Resolver()).toStringLiteral()
    }
}
