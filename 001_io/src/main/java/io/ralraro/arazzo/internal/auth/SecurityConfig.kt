/*
 * Holds the per-scheme security settings read from JSON and answers, for an OpenAPI security
 * scheme, three questions: whether matching settings exist, whether they are complete, and whether
 * they carry a credential. getValidationError sends bearer schemes through bearerError to the
 * OpenID Connect or OAuth2 checks, which weigh the configured token URL against the one the scheme
 * offers.
 */
package io.ralraro.arazzo.internal.auth

import com.fasterxml.jackson.annotation.JsonProperty

import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerAuthentication
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.config.HttpsConfiguration

data class SecurityConfig(
    @JsonProperty("mtls") val mtls: HttpsConfiguration? = null,
    @JsonProperty("oauth2") val oauth2: OAuth2Config? = null,
    @JsonProperty("basic") val basic: BasicAuthConfig? = null,
    @JsonProperty("bearer") val bearer: CredentialSource? = null,
    @JsonProperty("apiKey") val apiKey: CredentialSource? = null,
) {
    /**
     * Only checks that the matching section is present. Unlike getValidationError it ignores token
     * URLs and flows, so an OAuth2 scheme can count as configured and still be invalid.
     */
    fun isConfigured(securityScheme: OpenAPISecurityScheme): Boolean {
        return when (securityScheme) {
            is BasicAuthSecurityScheme -> basic != null
            is APIKeyInHeaderSecurityScheme, is APIKeyInQueryParamSecurityScheme -> apiKey != null
            is BearerSecurityScheme -> when (securityScheme.authentication) {
                is BearerAuthentication.HttpBearer -> bearer != null
                is BearerAuthentication.OAuth2, is BearerAuthentication.OpenIdConnect -> oauth2 != null
            }
            else -> false
        }
    }

    fun isValid(securityScheme: OpenAPISecurityScheme): Boolean = getValidationError(securityScheme) == null

    /**
     * Returns null when the settings are usable and otherwise a message. Unsupported scheme types
     * always yield a message naming their class.
     */
    fun getValidationError(
        securityScheme: OpenAPISecurityScheme
    ): String? {
        return when (securityScheme) {
            is BearerSecurityScheme -> bearerError(securityScheme.authentication)
            is BasicAuthSecurityScheme -> if (basic != null) null else "missing configuration 'security.basic'"
            is APIKeyInHeaderSecurityScheme, is APIKeyInQueryParamSecurityScheme -> {
                if (apiKey != null) null else "missing configuration 'security.apiKey'"
            }
            else -> "unsupported OpenAPI security scheme '${securityScheme::class.java.simpleName}'"
        }
    }

    /**
     * For API key and HTTP bearer schemes this is true exactly when that section is set, because
     * those fields are CredentialSource. The result for Basic and OAuth2 depends on the types of
     * the values collected.
     */
    fun hasCredential(
        securityScheme: OpenAPISecurityScheme,
    ): Boolean {
        return when (securityScheme) {
            is BasicAuthSecurityScheme -> listOfNotNull(basic?.username, basic?.password)
            is APIKeyInHeaderSecurityScheme, is APIKeyInQueryParamSecurityScheme -> listOfNotNull(apiKey)
            is BearerSecurityScheme -> when (securityScheme.authentication) {
                is BearerAuthentication.HttpBearer -> listOfNotNull(bearer)
                is BearerAuthentication.OpenIdConnect, is BearerAuthentication.OAuth2 -> {
                    oauth2?.getParameters().orEmpty()
                }
            }
            else -> emptyList()
        }.any { source ->
            // Only secret references count as credentials for this scheme.
            source is CredentialSource
        }
    }

    private fun bearerError(authentication: BearerAuthentication): String? {
        return when (authentication) {
            is BearerAuthentication.HttpBearer -> if (bearer != null) null else "missing configuration 'security.bearer'"
            is BearerAuthentication.OpenIdConnect -> openIdConnectError(authentication)
            is BearerAuthentication.OAuth2 -> oauth2Error(authentication)
        }
    }

    private fun openIdConnectError(authentication: BearerAuthentication.OpenIdConnect): String? {
        val configuredOAuth2 = oauth2 ?: return "missing configuration 'security.oauth2'"
        // A non-blank override token URL makes the discovery URL unnecessary. A blank override
        // counts as absent here, whereas oauth2Error rejects it.
        if (!configuredOAuth2.tokenUrl.isNullOrBlank()) return null
        return if (authentication.openIdConnectUrl.isNullOrBlank()) {
            "missing OpenID Connect discovery URL and no 'security.oauth2.tokenUrl' override is configured"
        } else {
            null
        }
    }

    private fun oauth2Error(authentication: BearerAuthentication.OAuth2): String? {
        val configuredOAuth2 = oauth2 ?: return "missing configuration 'security.oauth2'"
        val tokenUrl = configuredOAuth2.tokenUrl
        // A token URL that is present but blank is an error, while null means falling back to the
        // scheme's flow.
        if (tokenUrl != null && tokenUrl.isBlank()) {
            return "configured 'security.oauth2.tokenUrl' must not be blank"
        }
        // A JWT bearer config with its own token URL is accepted even when the scheme defines no
        // matching flow.
        if (configuredOAuth2 is JwtBearerOAuth2Config && !tokenUrl.isNullOrBlank()) return null
        // JWT bearer configs are checked against the scheme's client-credentials flow.
        val flow = when (configuredOAuth2) {
            is ClientCredentialsOAuth2Config -> authentication.flows?.clientCredentials
            is PasswordFlow -> authentication.flows?.password
            is JwtBearerOAuth2Config -> authentication.flows?.clientCredentials
        }
        if (flow == null) return "OAuth2 '${configuredOAuth2.grantType.value}' grant is not available for '${authentication.schemeName}'"
        // Example: a password config with tokenUrl null, checked against a scheme whose password
        // flow has a blank tokenUrl, ends with the "missing OAuth2 ... token URL" message. A
        // non-blank configured URL returns null here first.
        if (!tokenUrl.isNullOrBlank()) return null
        return if (flow.tokenUrl.isNullOrBlank()) {
            "missing OAuth2 ${configuredOAuth2.grantType.value} token URL"
        } else {
            null
        }
    }
}
