/*
 * Turns OpenAPI security schemes into placeholder step parameters with empty values, one for each
 * header or query parameter a scheme requires.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.async.Parameter
import io.ralraro.arazzo.internal.async.ParameterType
import io.ralraro.arazzo.internal.parser.models.ExpressionOrValue
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme

/**
 * API-key schemes keep the scheme's own name and map to a header or query parameter. Bearer and
 * basic both map to an Authorization header, so a list holding both yields two parameters with
 * that name. Composite schemes are flattened recursively in order, and any other scheme type adds
 * nothing.
 */
private fun List<OpenAPISecurityScheme>.toParameters(): List<Parameter> = buildList {
    this@toParameters.forEach { scheme ->
        addAll(
            when (scheme) {
                is APIKeyInHeaderSecurityScheme -> listOf(
                    Parameter(
                        name = scheme.name,
                        type = ParameterType.HEADER,
                        value = ExpressionOrValue()
                    )
                )
                is APIKeyInQueryParamSecurityScheme -> listOf(
                    Parameter(
                        name = scheme.name,
                        type = ParameterType.QUERY,
                        value = ExpressionOrValue()
                    )
                )
                is BearerSecurityScheme -> listOf(
                    Parameter(
                        name = "Authorization",
                        type = ParameterType.HEADER,
                        value = ExpressionOrValue()
                    )
                )
                is BasicAuthSecurityScheme -> listOf(
                    Parameter(
                        name = "Authorization",
                        type = ParameterType.HEADER,
                        value = ExpressionOrValue()
                    )
                )
                is CompositeSecurityScheme -> scheme.schemes.toParameters()
                else -> listOf()
            }
        )
    }
}
