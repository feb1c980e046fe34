package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue

/**
 * When no value is given, the parameter holds a literal null rather than being left out.
 */
data class StepParameter(
    val name: String,
    val type: ParameterLocation,
    val value: ArazzoResolvableValue = ArazzoResolvableValue.LiteralOrExpression(ArazzoValue.NullValue),
)
