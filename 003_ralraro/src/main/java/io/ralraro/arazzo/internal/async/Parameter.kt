/*
 * One named step parameter, with its location type and expression-or-value.
 */
package io.ralraro.arazzo.internal.async

import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue

data class Parameter(val name: String, val type: ParameterType, val value: ExpressionOrValue)
