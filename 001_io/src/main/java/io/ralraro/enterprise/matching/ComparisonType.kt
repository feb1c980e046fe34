/*
 * Compares two values for equality or inequality using Value's equals. parse maps the matchType
 * text eq or neq to a constant.
 */
package io.ralraro.enterprise.matching

import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value

enum class ComparisonType(val value: String) {
    EQUALS("eq"),
    NOT_EQUALS("neq");

    fun matches(actual: Value, expected: Value): Boolean = when (this) {
        EQUALS -> actual == expected
        NOT_EQUALS -> actual != expected
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "EQ" is a failure.
         */
        fun parse(raw: String): ReturnValue<ComparisonType> =
            entries.firstOrNull { it.value == raw }?.let { HasValue(it) }
                ?: HasFailure("Expected key 'matchType' to be eq or neq, but got '$raw'")
    }
}
