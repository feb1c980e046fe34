/*
 * Holds the settings for one OAuth2 token request and derives the scope parameter from the scope
 * list each time it is read.
 */
package io.ralraro.arazzo.internal.oauth

import io.ralraro.arazzo.internal.auth.ClientAuthenticationMethod

internal data class TokenRequestConfig(
    val tokenUrl: String,
    val clientId: String?,
    val clientSecret: String?,
    val clientAssertion: String? = null,
    val scopes: List<String> = emptyList(),
    val grant: TokenRequest,
    val clientAuthentication: ClientAuthenticationMethod,
    val clientAssertionAudience: String? = null,
) {
    /**
     * For example, ["read", " ", "write"] gives "read write", while an empty or all-blank list
     * gives null.
     */
    val scope: String?
        get() = formatScopes(scopes)

    companion object {
        // Space-separated non-blank scopes, or null when none remain
        fun formatScopes(scopes: List<String>): String? =
            scopes.filter { it.isNotBlank() }.joinToString(" ").ifEmpty { null }
    }
}
