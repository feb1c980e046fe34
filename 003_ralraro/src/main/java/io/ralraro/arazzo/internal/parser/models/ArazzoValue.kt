/*
 * Models Arazzo values as a closed set of cases and converts them three ways: to plain Kotlin
 * objects, to core Value trees, and to Pattern trees for matching. Companion factories build an
 * ArazzoValue from arbitrary objects or core Values, recursing through lists and maps. Strings
 * that ValueUtils.isExpression accepts become Expression cases instead of literals. Jackson reads
 * and writes these values through the serializer and deserializer named on the interface.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import io.ralraro.arazzo.internal.async.ValueUtils
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONArrayPattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.Value

@JsonSerialize(using = ArazzoValueSerializer::class)
@JsonDeserialize(using = ArazzoValueDeserializer::class)
sealed interface ArazzoValue {
    data class AnythingArrayValue(val value: List<ArazzoValue>) : ArazzoValue
    data class AnythingMapValue(val value: Map<String, ArazzoValue>) : ArazzoValue
    data class BoolValue(val value: Boolean): ArazzoValue
    /**
     * Holds any Number other than Double or Float, because from() sends every remaining Number
     * subtype here.
     */
    data class IntegerValue(val value: Number): ArazzoValue
    data class DoubleValue(val value: Double): ArazzoValue
    data class StringValue(val value: String): ArazzoValue
    /**
     * Produced only for strings that ValueUtils.isExpression accepts; the other converters treat
     * it as either raw text or something to resolve.
     */
    data class Expression(val value: ArazzoExpression): ArazzoValue
    object NullValue: ArazzoValue

    /**
     * Only the outer layer becomes native. Array and map elements go through toValue, so a list
     * result holds core Value objects rather than Kotlin primitives.
     */
    fun toNative(): Any? {
        return when (this) {
            is AnythingArrayValue -> this.value.map { it.toValue() }
            is AnythingMapValue -> this.value.mapValues { (_, value) -> value.toValue() }
            is BoolValue -> this.value
            is IntegerValue -> this.value
            is DoubleValue -> this.value
            is StringValue -> this.value
            is Expression -> this.value.expression
            NullValue -> null
        }
    }

    /**
     * Literals become exact-match patterns, and containers recurse element by element. Expressions
     * are not interpreted here: the caller's resolveExpression receives the result of strip() on
     * the expression.
     */
    fun toPattern(resolveExpression: (String) -> Pattern): Pattern {
        return when (this) {
            NullValue -> NullPattern
            is AnythingArrayValue -> JSONArrayPattern(this.value.map { it.toPattern(resolveExpression) })
            is AnythingMapValue -> JSONObjectPattern(this.value.mapValues { (_, value) -> value.toPattern(resolveExpression) })
            is BoolValue -> ExactValuePattern(BooleanValue(value))
            is IntegerValue -> ExactValuePattern(NumberValue(value))
            is DoubleValue -> ExactValuePattern(NumberValue(value))
            is StringValue -> ExactValuePattern(io.ralraro.core.value.StringValue(value))
            is Expression -> resolveExpression(value.strip())
        }
    }

    /**
     * Expressions are kept as their raw expression text in a core StringValue, so no resolution
     * happens on this path.
     */
    fun toValue(): Value {
        return when (this) {
            is AnythingArrayValue -> JSONArrayValue(this.value.map(ArazzoValue::toValue))
            is AnythingMapValue -> JSONObjectValue(this.value.mapValues { (_, value) -> value.toValue() })
            is BoolValue -> BooleanValue(value)
            is IntegerValue -> NumberValue(value)
            is DoubleValue -> NumberValue(value)
            is StringValue -> io.ralraro.core.value.StringValue(value)
            is Expression -> io.ralraro.core.value.StringValue(this.value.expression)
            is NullValue -> io.ralraro.core.value.NullValue
        }
    }

    companion object {
        /**
         * Branch order matters: Value is checked first, and Double/Float come before Number. So
         * 3.5f becomes DoubleValue(3.5), while 7L becomes IntegerValue(7). Map keys are
         * stringified, so key 1 becomes "1". If two keys stringify alike, associateBy keeps the
         * later entry. Unsupported types throw IllegalArgumentException.
         */
        fun from(value: Any?): ArazzoValue {
            return when (value) {
                is Value -> fromValue(value)
                is List<*> -> AnythingArrayValue(value.map { from(it) })
                is Map<*, *> -> AnythingMapValue(value.entries.associateBy({ "${it.key}" }, { from(it.value) }))
                is Boolean -> BoolValue(value)
                is Double -> DoubleValue(value)
                is Float -> DoubleValue(value.toDouble())
                is Number -> IntegerValue(value)
                is String -> if (ValueUtils.isExpression(value)) Expression(ArazzoExpression(value)) else StringValue(value)
                is ExpressionOrValue -> value.toArazzoValue()
                null -> NullValue
                else -> throw IllegalArgumentException("Unsupported value type: ${value::class.simpleName}")
            }
        }

        /**
         * Integer versus double is decided by whether the number's text contains a dot. For
         * example, 2.0 gives DoubleValue(2.0) and 2 gives IntegerValue(2). Nested elements go back
         * through from().
         */
        fun fromValue(value: Value): ArazzoValue {
            return when (value) {
                is JSONObjectValue -> AnythingMapValue(value.jsonObject.mapValues { (_, value) -> from(value) })
                is JSONArrayValue -> AnythingArrayValue(value.list.map { from(it) })
                is BooleanValue -> BoolValue(value.booleanValue)
                is io.ralraro.core.value.NullValue -> NullValue
                is io.ralraro.core.value.StringValue -> if (ValueUtils.isExpression(value.string)) Expression(ArazzoExpression(value.string)) else StringValue(value.string)
                is NumberValue -> if (value.number.toString().contains(".")) DoubleValue(value.number.toDouble()) else IntegerValue(value.number)
                else -> throw IllegalArgumentException("Unsupported value type: ${value::class.simpleName}")
            }
        }
    }
}
