/*
 * Models a JSON-like tree as a sealed type and converts it to and from the core Value model and
 * plain Kotlin objects. The companion's from walks maps, lists, scalars or core Values recursively
 * into the tree, handing core Values to fromValue. Going the other way, the tree becomes native
 * objects, literal core Values, or, with a TemplateResolver, concrete values and patterns. In
 * those two resolver paths only strings pass through the resolver, and containers simply recurse.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import io.ralraro.arazzo.internal.conversion.TemplateResolver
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
import java.math.BigDecimal

@JsonSerialize(using = ArazzoValueSerializer::class)
@JsonDeserialize(using = ArazzoValueDeserializer::class)
sealed interface ArazzoValue {
    data class AnythingArrayValue(val value: List<ArazzoValue>) : ArazzoValue
    data class AnythingMapValue(val value: Map<String, ArazzoValue>) : ArazzoValue
    data class BoolValue(val value: Boolean) : ArazzoValue
    /**
     * IntegerValue and DoubleValue both hold a BigDecimal; only the variant records whether the
     * source number was classified as integral or floating.
     */
    data class IntegerValue(val value: BigDecimal) : ArazzoValue
    data class DoubleValue(val value: BigDecimal) : ArazzoValue
    data class StringValue(val value: String) : ArazzoValue
    data object NullValue : ArazzoValue

    /**
     * Recurses through arrays and maps, so the result is nested Lists and Maps of Boolean,
     * BigDecimal, String or null.
     */
    fun toNative(): Any? {
        return when (this) {
            is AnythingArrayValue -> this.value.map { it.toNative() }
            is AnythingMapValue -> this.value.mapValues { it.value.toNative() }
            is BoolValue -> this.value
            is DoubleValue -> this.value
            is IntegerValue -> this.value
            is StringValue -> this.value
            NullValue -> null
        }
    }

    /**
     * Strings are kept as literal core strings here, with no template resolution, unlike
     * toConcreteValue and toPattern.
     */
    fun toValue(): Value {
        return when(this) {
            is AnythingArrayValue -> JSONArrayValue(this.value.map { it.toValue() })
            is AnythingMapValue -> JSONObjectValue(this.value.mapValues { it.value.toValue() })
            is BoolValue -> BooleanValue(this.value)
            is DoubleValue -> NumberValue(this.value)
            is IntegerValue -> NumberValue(this.value)
            is StringValue -> io.ralraro.core.value.StringValue(this.value)
            NullValue -> io.ralraro.core.value.NullValue
        }
    }

    /**
     * Containers recurse, so a string nested at any depth in an array or map is still handed to
     * the resolver, while every other scalar is copied as is.
     */
    fun toConcreteValue(resolver: TemplateResolver): Value =
        when (this) {
            is AnythingArrayValue -> JSONArrayValue(value.map { it.toConcreteValue(resolver) })
            is AnythingMapValue -> JSONObjectValue(value.mapValues { it.value.toConcreteValue(resolver) })
            NullValue -> io.ralraro.core.value.NullValue
            is BoolValue -> BooleanValue(this.value)
            is IntegerValue -> NumberValue(this.value)
            is DoubleValue -> NumberValue(this.value)
            is StringValue -> resolver.toValue(this.value)
        }

    /**
     * Booleans and numbers become exact-match patterns, and null becomes NullPattern; a string
     * becomes whatever pattern the resolver builds from it.
     */
    fun toPattern(resolver: TemplateResolver): Pattern =
        when(this) {
            NullValue -> NullPattern
            is AnythingArrayValue -> JSONArrayPattern(this.value.map { it.toPattern(resolver) })
            is AnythingMapValue -> JSONObjectPattern(this.value.mapValues { it.value.toPattern(resolver) })
            is BoolValue -> ExactValuePattern(BooleanValue(this.value))
            is DoubleValue -> ExactValuePattern(NumberValue(this.value))
            is IntegerValue -> ExactValuePattern(NumberValue(this.value))
            is StringValue -> resolver.toPattern(this.value)
        }

    companion object {
        /**
         * Core Values are checked first so they reach fromValue. Map keys are turned into text
         * with a string template, so a null key becomes "null". Double is tested before the
         * general Number case. A Float is widened to Double first, so 0.1f becomes
         * 0.10000000149011612. Any other Number, such as Int or Long, becomes an IntegerValue
         * built from its toString text.
         */
        fun from(value: Any?): ArazzoValue {
            return when (value) {
                is Value -> fromValue(value)
                is Map<*, *> -> AnythingMapValue(value.entries.associate { "${it.key}" to from(it.value) })
                is List<*> -> AnythingArrayValue(value.map(::from))
                is Boolean -> BoolValue(value)
                is String -> StringValue(value)
                null -> NullValue
                is Double -> DoubleValue(value.toBigDecimal())
                is Float -> DoubleValue(value.toDouble().toBigDecimal())
                is Number -> IntegerValue(value.toString().toBigDecimal())
                else -> throw IllegalArgumentException("Unsupported value type: ${value::class.simpleName}")
            }
        }

        /**
         * Array items and object entries go back through from, which sends nested core Values here
         * again; any other Value subtype is rejected with an IllegalArgumentException.
         */
        fun fromValue(value: Value): ArazzoValue {
            return when (value) {
                is JSONArrayValue -> AnythingArrayValue(value.list.map(::from))
                is JSONObjectValue -> AnythingMapValue(value.jsonObject.mapValues { from(it.value) })
                is BooleanValue -> BoolValue(value.booleanValue)
                is io.ralraro.core.value.NullValue -> NullValue
                is io.ralraro.core.value.StringValue -> StringValue(value.string)
                is NumberValue -> {
                    // The text form decides the variant: "42" yields IntegerValue(42), while
                    // "2.50" or "1E+3" yields DoubleValue with the same BigDecimal.
                    val resolved = value.number.toString()
                    val number = resolved.toBigDecimal()
                    // A decimal point or an exponent marks a floating-point number
                    when {
                        "." in resolved || resolved.contains('e', ignoreCase = true) -> DoubleValue(number)
                        else -> IntegerValue(number)
                    }
                }
                else -> throw IllegalArgumentException("Unsupported value type: ${value::class.simpleName}")
            }
        }
    }
}
