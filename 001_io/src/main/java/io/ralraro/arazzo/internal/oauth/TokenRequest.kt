package io.ralraro.arazzo.internal.oauth

/**
 * The grant part of an OAuth2 token request; formParams gives the form fields the grant adds to
 * the token request body.
 */
internal sealed interface TokenRequest {
    fun formParams(): Map<String, String>

    data object ClientCredentials : TokenRequest {
        override fun formParams(): Map<String, String> = mapOf("grant_type" to "client_credentials")
    }

    data class Password(val username: String, val password: String) : TokenRequest {
        override fun formParams(): Map<String, String> =
            linkedMapOf("grant_type" to "password", "username" to username, "password" to password)
    }

    data class JwtBearer(val assertion: String) : TokenRequest {
        override fun formParams(): Map<String, String> =
            linkedMapOf("grant_type" to "urn:ietf:params:oauth:grant-type:jwt-bearer", "assertion" to assertion)
    }
}
