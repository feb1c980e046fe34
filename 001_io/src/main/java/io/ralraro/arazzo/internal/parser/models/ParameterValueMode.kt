/*
 * Maps `valueMode` strings to two enum constants for Jackson, writing each as its string and
 * rejecting unknown input, and derives a default mode from the shape of a resolvable value.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.jvm.JvmStatic

enum class ParameterValueMode(val value: String) {
    Literal("literal"),
    Selector("selector");

    @JsonValue
    override fun toString(): String = value

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ParameterValueMode = when (value) {
            "literal" -> Literal
            "selector" -> Selector
            else -> throw IllegalArgumentException("Invalid `valueMode` value: $value")
        }

        /**
         * Selectors default to Selector and map literals to Literal; any other literal or
         * expression gives null.
         */
        fun defaultFrom(value: ArazzoResolvableValue): ParameterValueMode? = when (value) {
            is ExpressionSelector -> Selector
            is ArazzoResolvableValue.LiteralOrExpression -> when (value.value) {
                is ArazzoValue.AnythingMapValue -> Literal
                else -> null
            }
        }
    }
}
