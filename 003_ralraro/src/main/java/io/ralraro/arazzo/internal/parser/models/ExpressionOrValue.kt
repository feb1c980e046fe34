/*
 * Holds a field that is either a literal value or a runtime expression, and routes Jackson through
 * the custom serializer and deserializer. Both conversions throw when neither side is set.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import io.ralraro.arazzo.internal.async.ValueUtils
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Represents either literal data or an expression.
 */
@JsonSerialize(using = ExpressionOrValueSerializer::class)
@JsonDeserialize(using = ExpressionOrValueDeserializer::class)
data class ExpressionOrValue(
    val value: ArazzoValue? = null,

    val expression: ArazzoExpression? = null,
) {
    /**
     * Convert to a ralraro Value
     */
    fun toValue(): Value {
        // Checked before value, so when both are set the expression wins and the literal is
        // ignored.
        expression?.let { expr: ArazzoExpression ->
            // An expression is converted to its string representation
            return StringValue(expr.expression)
        }
        value?.toValue()?.let { valNotNull -> return valNotNull }

        throw IllegalArgumentException("ExpressionOrValue must have either a value or an expression")
    }

    fun toArazzoValue(): ArazzoValue {
        // The literal wins here; otherwise the expression text is wrapped as an ArazzoValue.
        return this.value ?: expression?.let { expr: ArazzoExpression ->
            ArazzoValue.Companion.from(expr.expression)
        } ?: throw IllegalArgumentException("ExpressionOrValue must have either a value or an expression")
    }

    companion object {
        /**
         * Create an ExpressionOrValue from any value
         */
        fun fromValue(value: Any): ExpressionOrValue {
            // A String becomes an expression only if ValueUtils.isExpression accepts it. Any other
            // value, including other strings, is stored as a literal.
            return when {
                value is ArazzoExpression -> ExpressionOrValue(null, value)
                value is String && ValueUtils.isExpression(value) -> ExpressionOrValue(null, ArazzoExpression(value))
                else -> ExpressionOrValue(ArazzoValue.Companion.from(value))
            }
        }
    }
}
