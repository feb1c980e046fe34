/*
 * Holds one step parameter: its name, where it goes in the request, and the expression or literal
 * that supplies its value.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue

data class Parameter(
    private val name: String, private val type: ParameterLocation, private val value: ExpressionOrValue
) {
    fun getName(): String {
        return name
    }

    fun getLocation(): ParameterLocation {
        return type
    }

    fun getValue(): ExpressionOrValue {
        return value
    }
}
