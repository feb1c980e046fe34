package io.ralraro.arazzo.internal.step

import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.ParameterLocation
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme

/**
 * Turns security schemes into empty-valued header or query [Parameter]s; each
 * [CompositeSecurityScheme] contributes the parameters of its nested schemes.
 */
private fun List<OpenAPISecurityScheme>.toParameters(): List<Parameter> =
    flatMap { scheme ->
        when (scheme) {
            is APIKeyInHeaderSecurityScheme -> listOf(placeholder(scheme.name, ParameterLocation.HEADER))
            is APIKeyInQueryParamSecurityScheme -> listOf(placeholder(scheme.name, ParameterLocation.QUERY))
            is BearerSecurityScheme -> listOf(placeholder("Authorization", ParameterLocation.HEADER))
            is BasicAuthSecurityScheme -> listOf(placeholder("Authorization", ParameterLocation.HEADER))
            is CompositeSecurityScheme -> scheme.schemes.toParameters()
            else -> emptyList()
        }
    }

/** A parameter with an empty value. */
private fun placeholder(
    name: String,
    location: ParameterLocation,
): Parameter =
    Parameter(name = name, location = location, value = ExpressionOrValue())
