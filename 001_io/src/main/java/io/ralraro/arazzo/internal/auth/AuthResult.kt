/*
 * Models the outcome of obtaining authentication for a security scheme: either a success carrying
 * a SecurityParameter or one of several failure kinds. Failures that wrap a lower-level error from
 * discovery, token acquisition or credential resolution take their message from that error. The
 * other failures build a message from their own fields, all through the single describe method.
 */
package io.ralraro.arazzo.internal.auth

import io.ralraro.arazzo.internal.openid.discovery.DiscoveryResult
import io.ralraro.arazzo.internal.oauth.TokenResponse

internal sealed interface AuthResult {
    data class AuthSuccess(val parameter: SecurityParameter) : AuthResult

    sealed interface AuthFailure : AuthResult {
        /**
         * The when is an exhaustive expression over the sealed interface, so a new failure type
         * will not compile until it gets a branch here.
         */
        fun describe(): String = when (this) {
            is DiscoveryFailure -> failure.describe
            is TokenAcquisitionFailure -> failure.errorMessage
            is CredentialResolutionFailure -> failure.describe()
            InvalidTokenResponse -> "OAuth2 token response is invalid"
            is MissingConfiguration -> "missing configuration '$path'"
            is UnsupportedTokenType -> "unsupported OAuth2 token type '$tokenType'"
            is UnsupportedScheme -> "unsupported OpenAPI security scheme '$schemeType'"
            is MissingOAuth2TokenUrl -> "OAuth2 token URL is missing for '$schemeName'"
            is MissingOpenIdConnectUrl -> "OpenID Connect discovery URL is missing for '$schemeName'"
            is UnsupportedOAuth2Grant -> "OAuth2 '${grantType.value}' grant is not available for '$schemeName'"
        }

        data class DiscoveryFailure(val failure: DiscoveryResult.DiscoveryError) : AuthFailure
        data class TokenAcquisitionFailure(val failure: TokenResponse.ResponseFailure) : AuthFailure
        data class CredentialResolutionFailure(val failure: ResolveResult.ResolveFailure) : AuthFailure
        /**
         * This is a data object with no fields, so it is matched by equality without is and its
         * message is fixed.
         */
        data object InvalidTokenResponse : AuthFailure
        data class MissingConfiguration(val path: String) : AuthFailure
        data class UnsupportedTokenType(val tokenType: String) : AuthFailure
        data class UnsupportedScheme(val schemeType: String) : AuthFailure
        data class MissingOAuth2TokenUrl(val schemeName: String) : AuthFailure
        data class MissingOpenIdConnectUrl(val schemeName: String) : AuthFailure
        data class UnsupportedOAuth2Grant(val schemeName: String, val grantType: GrantType) : AuthFailure
    }
}
