/*
 * Models a value that Jackson picks by deduction from the fields present. JSON matching no other
 * listed subtype falls back to LiteralOrExpression. LiteralOrExpression wraps the raw ArazzoValue
 * and writes it back unchanged. toValue always converts through asArazzoValue, so an
 * implementation only has to supply the ArazzoValue.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.core.value.Value

@JsonTypeInfo(
    use = JsonTypeInfo.Id.DEDUCTION,
    defaultImpl = ArazzoResolvableValue.LiteralOrExpression::class,
)
@JsonSubTypes(
    JsonSubTypes.Type(ArazzoResolvableValue.LiteralOrExpression::class),
    JsonSubTypes.Type(ExpressionSelector::class)
)
sealed interface ArazzoResolvableValue {
    fun asArazzoValue(): ArazzoValue
    fun toValue(): Value = asArazzoValue().toValue()

    data class LiteralOrExpression @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
        @get:JsonIgnore val value: ArazzoValue,
    ) : ArazzoResolvableValue {
        @JsonValue
        fun jsonValue(): ArazzoValue {
            return value
        }

        override fun asArazzoValue(): ArazzoValue {
            return value
        }
    }
}
