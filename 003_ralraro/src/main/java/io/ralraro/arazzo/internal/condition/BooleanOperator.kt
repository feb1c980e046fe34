/*
 * Two comparison operators on booleans, each supplying the value it produces from a target
 * (apply), a test for a given value (predicate) and its opposite (inverse); fromLabel maps "==" or
 * "!=" back to an entry and throws on anything else.
 */
package io.ralraro.arazzo.internal.condition

import io.ralraro.arazzo.internal.criteria.Selector

enum class BooleanOperator(override val label: String) : Selector<Boolean> {
    EQUALS("==") {
        override fun apply(value: Boolean): Boolean = value

        override fun predicate(value: Boolean): (Any) -> Boolean = { given ->
            given is Boolean && given == value
        }

        override fun inverse(): Selector<Boolean> {
            return NOT_EQUALS
        }
    },

    NOT_EQUALS("!=") {
        override fun apply(value: Boolean): Boolean = !value

        // A non-Boolean given always fails, so "!=" false rejects a string rather than accepting
        // it.
        override fun predicate(value: Boolean): (Any) -> Boolean = { given ->
            given is Boolean && given != value
        }

        override fun inverse(): Selector<Boolean> {
            return EQUALS
        }
    };

    companion object {
        fun fromLabel(label: String): BooleanOperator {
            return entries.firstOrNull { it.label == label }
                ?: throw RuntimeException("Unknown boolean operator: $label")
        }
    }
}
