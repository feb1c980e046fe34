/*
 * Turns OpenAPI security schemes into the step parameters a request needs to authenticate, and
 * tests whether a value is the auth placeholder string. Composite schemes are flattened
 * recursively, so nested schemes add their parameters in order.
 */
package io.ralraro.arazzo.internal.validation

import io.ralraro.arazzo.internal.parser.models.ArazzoResolvableValue
import io.ralraro.arazzo.internal.parser.models.ArazzoValue
import io.ralraro.arazzo.internal.step.StepParameter
import io.ralraro.arazzo.internal.step.ParameterLocation
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.CompositeSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme

/**
 * Bearer and basic schemes both map to an Authorization header, and nothing removes duplicates, so
 * a list holding both yields two identical entries. Scheme types not listed produce no parameters.
 */
private fun List<OpenAPISecurityScheme>.toAuthParams(): List<StepParameter> =
    flatMap { scheme ->
        when (scheme) {
            is APIKeyInHeaderSecurityScheme -> listOf(StepParameter(scheme.name, ParameterLocation.HEADER))
            is APIKeyInQueryParamSecurityScheme -> listOf(StepParameter(scheme.name, ParameterLocation.QUERY))
            is BearerSecurityScheme -> listOf(StepParameter("Authorization", ParameterLocation.HEADER))
            is BasicAuthSecurityScheme -> listOf(StepParameter("Authorization", ParameterLocation.HEADER))
            is CompositeSecurityScheme -> scheme.schemes.toAuthParams()
            else -> emptyList()
        }
    }

/**
 * Matches only the exact literal string "$ralraro.auth".
 */
private fun ArazzoResolvableValue.isAuthPlaceholder(): Boolean =
    asArazzoValue() == ArazzoValue.StringValue("\$ralraro.auth")

internal object SecuritySchemeMapper {
    fun toAuthParams(schemes: List<OpenAPISecurityScheme>): List<StepParameter> = schemes.toAuthParams()

    // Delegates to the placeholder comparison above, so it is true only for that exact string
    // value.
    fun isNullCheck(value: ArazzoResolvableValue): Boolean = value.isAuthPlaceholder()
}
