package io.ralraro.arazzo.internal.auth

import io.ralraro.arazzo.internal.profile.ResolvedProfileSettings
import io.ralraro.conversions.OpenAPISecurityScheme

/**
 * Gives the profile settings that apply to one OpenAPI security scheme.
 */
internal fun interface SchemeProfileResolver {
    fun resolve(scheme: OpenAPISecurityScheme): ResolvedProfileSettings
}
