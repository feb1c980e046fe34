/*
 * Defines four string comparison operators for conditions. Each builds a predicate, names its
 * opposite for inversion, gives a display label and turns an expected string into a sample meant
 * to satisfy it. The regex operators build their samples through StringPattern, and fromSymbol
 * maps a label back to its operator.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Operand
import io.ralraro.arazzo.internal.condition.Condition.StringCondition
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.StringPattern

enum class StringOperator : Operand<String> {
    EQUALS {
        // Values that are not strings never match, so the number 5 is not equal to "5".
        override fun predicate(t: String): (Any) -> Boolean = { it is String && it == t }

        override fun normalize(): Operand<String> = NOT_EQUALS

        override fun label(): String = "=="

        override fun wrap(t: String): String = t
    },
    NOT_EQUALS {
        override fun predicate(t: String): (Any) -> Boolean = { it is String && it != t }

        override fun normalize(): Operand<String> = EQUALS

        // Appending X always yields a different string, e.g. "abc" becomes "abcX", which this
        // operator's predicate accepts.
        override fun wrap(t: String): String = t + "X"

        override fun label(): String = "!="
    },
    REGEX {
        // Regex.matches needs the whole string to match, not just a part of it, so the pattern
        // "ab" rejects "abc".
        override fun predicate(t: String): (Any) -> Boolean = { it is String && Regex(t).matches(it) }

        override fun normalize(): Operand<String> = NOT_REGEX

        override fun wrap(t: String): String = generateSample(t)

        override fun label(): String = "matches"
    },
    NOT_REGEX {
        override fun predicate(t: String): (Any) -> Boolean = { it is String && !Regex(t).matches(it) }

        override fun normalize(): Operand<String> = REGEX

        // A sample of the pattern followed by X, which usually falls outside the pattern.
        override fun wrap(t: String): String = generateSample(t + "X")

        override fun label(): String = "!matches"
    };

    protected fun generateSample(t: String): String {
        // A new Resolver is made for each sample.
        return StringPattern(regex = t).generate(Resolver()).toStringLiteral()
    }

    override fun toExpression(t: String): Condition = Condition.StringCondition(this, t)

    companion object {
        fun fromSymbol(value: String): StringOperator {
            // Looks up by label, so only "==", "!=", "matches" or "!matches" are accepted; anything
            // else throws.
            return entries.firstOrNull { it.label() == value } ?: throw RuntimeException("Unknown string operator: $value")
        }
    }
}
