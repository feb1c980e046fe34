package io.ralraro.arazzo.internal.criteria.expression

sealed interface Value2 {
    data object NullValue : Value2

    /**
     * Only the raw text is kept; no parsed number is stored.
     */
    data class NumberValue(
        val raw: String,
    ) : Value2

    data class BooleanValue(
        val value: Boolean,
    ) : Value2

    data class StringValue(
        val raw: String,
        val value: String,
    ) : Value2
}
