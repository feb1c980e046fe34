package io.ralraro.arazzo.internal.oauth

import io.ralraro.arazzo.internal.auth.ClientAuthenticationMethod

internal data class OAuth2TokenRequest(
    val tokenUrl: String,
    val clientId: String?,
    val clientSecret: String?,
    val clientAssertion: String? = null,
    val scopes: List<String> = emptyList(),
    val grantParameters: TokenRequest,
    val clientAuthentication: ClientAuthenticationMethod,
    val clientAssertionAudience: String? = null,
) {
    /**
     * Recomputed on each read, e.g. ["read", " ", "write"] gives "read write"; [] gives null.
     */
    val joinedScopes: String?
        get() = joinScopes(scopes)

    companion object {
        // Space-separated non-blank scopes, or null when none remain
        fun joinScopes(scopes: List<String>): String? =
            scopes.filter { it.isNotBlank() }.joinToString(" ").ifEmpty { null }
    }
}
