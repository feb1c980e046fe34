/*
 * Closed set of literal operand values: null, number, boolean and string.
 */
package io.ralraro.arazzo.internal.criteria.expression

sealed interface Value {
    data object NullValue : Value

    /**
     * Numbers keep only their raw text, and nothing here parses them.
     */
    data class NumberValue(
        val raw: String,
    ) : Value

    data class BooleanValue(
        val value: Boolean,
    ) : Value

    data class StringValue(
        val raw: String,
        val value: String,
    ) : Value
}
