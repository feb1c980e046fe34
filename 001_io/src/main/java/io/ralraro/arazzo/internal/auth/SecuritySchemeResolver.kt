package io.ralraro.arazzo.internal.auth

import io.ralraro.arazzo.internal.profile.ResolvedProfileSettings
import io.ralraro.conversions.OpenAPISecurityScheme

/**
 * Resolves the settings to use for a security scheme.
 */
interface SecuritySchemeResolver {
    /**
     * Takes one OpenAPI security scheme and returns the profile settings to apply to it.
     */
    fun resolve(requirement: OpenAPISecurityScheme): ResolvedProfileSettings
}
