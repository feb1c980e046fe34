/*
 * Models an output value as either a plain expression or an ExpressionSelector. Jackson picks
 * which one from the JSON's shape.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonValue

/**
 * Deduction matches the JSON's fields against each listed subtype; input matching none falls back
 * to Expression.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.DEDUCTION,
    defaultImpl = OutputValue.Expression::class,
)
@JsonSubTypes(
    JsonSubTypes.Type(OutputValue.Expression::class),
    JsonSubTypes.Type(ExpressionSelector::class),
)
sealed interface OutputValue {
    fun asArazzoExpression(): ArazzoExpression

    data class Expression @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
        @get:JsonIgnore val value: ArazzoExpression
    ) : OutputValue {
        override fun asArazzoExpression(): ArazzoExpression = value

        @JsonValue
        fun jsonValue(): ArazzoExpression = value
    }
}
