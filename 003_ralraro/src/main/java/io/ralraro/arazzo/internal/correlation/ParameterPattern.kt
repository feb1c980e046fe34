/*
 * Pairs a parameter name with a value pattern and forwards all Pattern behaviour to the wrapped
 * delegate. The companion builds one from an OpenAPI security scheme: bearer and basic schemes
 * become the Authorization header with a prefix regex, and API-key schemes keep their own name
 * with an unconstrained StringPattern.
 */
package io.ralraro.arazzo.internal.correlation

import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern

internal data class ParameterPattern(val name: String, override val delegate: Pattern): CustomPattern, Pattern by delegate {
    companion object {
        fun fromSecurityScheme(securityScheme: OpenAPISecurityScheme): ParameterPattern {
            // Any other scheme subtype throws IllegalArgumentException. A BearerSecurityScheme,
            // for example, gives "Authorization" with a regex requiring "Bearer " followed by
            // token characters.
            val (name, pattern) = when (securityScheme) {
                is BearerSecurityScheme -> "Authorization" to StringPattern(regex = "^Bearer [A-Za-z0-9\\-._~+/]+=*$")
                is BasicAuthSecurityScheme -> "Authorization" to StringPattern(regex = "^Basic [A-Za-z0-9\\-._~+/]+=*$")
                is APIKeyInHeaderSecurityScheme -> securityScheme.name to StringPattern()
                is APIKeyInQueryParamSecurityScheme -> securityScheme.name to StringPattern()
                else -> throw IllegalArgumentException("Unsupported security scheme: $securityScheme")
            }

            return ParameterPattern(name, pattern)
        }
    }
}
