/*
 * Turns an OpenAPI security scheme and optional security configuration into one request parameter
 * (a header or query value carrying a credential), or into a typed failure. `resolve` dispatches
 * on the scheme type. Bearer and API-key schemes share `resolveToken`, while basic auth builds a
 * Base64 header. OAuth2 and OpenID Connect first choose a token endpoint, then call the token
 * acquirer and turn its JSON response into a Bearer header. Credential sources are resolved
 * through the one `CredentialResolver` given to the constructor, which is also handed to the token
 * acquirer.
 */
package io.ralraro.arazzo.internal.auth

import io.ralraro.arazzo.internal.oauth.OAuth2TokenAcquirer
import io.ralraro.arazzo.internal.oauth.TokenOutcome
import io.ralraro.arazzo.internal.openid.discovery.DiscoveryResult
import io.ralraro.arazzo.internal.openid.discovery.OidcEndpointResolver
import io.ralraro.arazzo.internal.client.Session
import io.ralraro.conversions.APIKeyInHeaderSecurityScheme
import io.ralraro.conversions.APIKeyInQueryParamSecurityScheme
import io.ralraro.conversions.BasicAuthSecurityScheme
import io.ralraro.conversions.BearerAuthentication
import io.ralraro.conversions.BearerSecurityScheme
import io.ralraro.conversions.OpenAPISecurityScheme
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.nio.charset.StandardCharsets
import java.util.Base64

internal class AuthHeaderResolver(
    private val valueResolver: CredentialResolver,
) {
    private val oidcResolver = OidcEndpointResolver()
    /**
     * Built with the same `valueResolver`, so credentials used during token acquisition resolve
     * through the same resolver as the ones used here.
     */
    private val tokenFlowResolver = OAuth2TokenAcquirer(valueResolver)

    /**
     * A null config is passed down rather than rejected, so each branch reports
     * `MissingConfiguration` under its own key. Any scheme other than the four listed types fails
     * with its simple class name.
     */
    fun resolve(
        config: SecurityConfig?,
        session: Session,
        securityScheme: OpenAPISecurityScheme,
    ): AuthResult =
        when (securityScheme) {
            is BearerSecurityScheme -> resolveBearer(config, session, securityScheme)
            is BasicAuthSecurityScheme -> resolveBasic(config?.basic, session)
            is APIKeyInHeaderSecurityScheme -> resolveApiKey(SecurityParameterLocation.HEADER, securityScheme.name, config, session)
            is APIKeyInQueryParamSecurityScheme -> resolveApiKey(SecurityParameterLocation.QUERY, securityScheme.name, config, session)
            else -> AuthResult.AuthFailure.UnsupportedScheme(securityScheme::class.java.simpleName)
        }

    /**
     * Plain HTTP bearer gets the "Bearer " prefix on the resolved credential. Both OAuth2 and
     * OpenID Connect read their settings from `config.oauth2`.
     */
    private fun resolveBearer(
        config: SecurityConfig?,
        session: Session,
        scheme: BearerSecurityScheme,
    ): AuthResult =
        when (val authentication = scheme.authentication) {
            is BearerAuthentication.HttpBearer ->
                resolveToken(AUTHORIZATION_HEADER, session, "$BEARER_PREFIX ", config?.bearer, "security.bearer", SecurityParameterLocation.HEADER)
            is BearerAuthentication.OAuth2 -> resolveOAuth2(config?.oauth2, session, authentication)
            is BearerAuthentication.OpenIdConnect -> resolveOpenIdConnect(config?.oauth2, session, authentication)
        }

    /**
     * The scheme's declared name becomes the parameter name, and no prefix is added to the key.
     */
    private fun resolveApiKey(
        location: SecurityParameterLocation,
        name: String,
        config: SecurityConfig?,
        session: Session,
    ): AuthResult = resolveToken(name, session, credential = config?.apiKey, configKey = "security.apiKey", location = location)

    /**
     * `headerName` is the parameter name for query locations too. For example, prefix "Bearer "
     * and resolved value "abc" produce "Bearer abc".
     */
    private fun resolveToken(
        headerName: String,
        session: Session,
        prefix: String = "",
        credential: CredentialSource?,
        configKey: String,
        location: SecurityParameterLocation,
    ): AuthResult {
        if (credential == null) return missingSchemeError(configKey)
        return when (val result = valueResolver.resolve(credential, session)) {
            is ResolveResult.ResolveFailure -> AuthResult.AuthFailure.CredentialResolutionFailure(result)
            is ResolveResult.ResolveSuccess -> AuthResult.AuthSuccess(SecurityParameter(location, headerName, "$prefix${result.value}"))
        }
    }

    private fun resolveBasic(
        config: BasicAuthConfig?,
        session: Session,
    ): AuthResult {
        if (config == null) return missingSchemeError("security.basic")
        return when (val username = valueResolver.resolve(config.username, session)) {
            is ResolveResult.ResolveFailure -> AuthResult.AuthFailure.CredentialResolutionFailure(username)
            is ResolveResult.ResolveSuccess -> {
                // The resolved username must be a String, or this cast throws.
                val userStr = username.value as String
                when (val password = valueResolver.resolve(config.password, session)) {
                    is ResolveResult.ResolveFailure -> AuthResult.AuthFailure.CredentialResolutionFailure(password)
                    is ResolveResult.ResolveSuccess -> {
                        // The password is resolved only after the username succeeds. For example,
                        // "user" and "pass" become "user:pass", which is encoded as UTF-8 and
                        // yields "Basic dXNlcjpwYXNz".
                        val base64 = Base64.getEncoder().encodeToString("$userStr:${password.value as String}".toByteArray(StandardCharsets.UTF_8))
                        AuthResult.AuthSuccess(SecurityParameter(SecurityParameterLocation.HEADER, AUTHORIZATION_HEADER, "Basic $base64"))
                    }
                }
            }
        }
    }

    private fun resolveOAuth2(
        config: OAuth2Config?,
        session: Session,
        scheme: BearerAuthentication.OAuth2,
    ): AuthResult {
        if (config == null) return missingSchemeError("security.oauth2")
        // A blank configured token URL counts as absent.
        val tokenUrl = config.tokenUrl?.takeIf(String::isNotBlank)
        // The JWT bearer grant reuses the scheme's client-credentials flow, because that is where
        // its fallback token URL comes from.
        val flow = when (config) {
            is ClientCredentialsOAuth2Config -> scheme.flows?.clientCredentials
            is PasswordFlow -> scheme.flows?.password
            is JwtBearerOAuth2Config -> scheme.flows?.clientCredentials
        }

        // Client-credentials and password grants need a matching flow declared by the scheme, even
        // when a token URL is configured. Only the JWT bearer grant may proceed without a flow,
        // and only with an explicit token URL.
        if (flow == null && !(config is JwtBearerOAuth2Config && tokenUrl != null)) {
            return AuthResult.AuthFailure.UnsupportedOAuth2Grant(scheme.schemeName, config.grantType)
        }

        // The configured URL takes precedence over the flow's URL, and a blank flow URL counts as
        // missing.
        val tokenEndpoint = tokenUrl ?: flow?.tokenUrl?.takeIf(String::isNotBlank)
        ?: return AuthResult.AuthFailure.MissingOAuth2TokenUrl(scheme.schemeName)

        return resolveFlow(config, tokenEndpoint, scheme.requiredScopes, session)
    }

    private fun resolveOpenIdConnect(
        config: OAuth2Config?,
        session: Session,
        scheme: BearerAuthentication.OpenIdConnect,
    ): AuthResult {
        if (config == null) return missingSchemeError("security.oauth2")

        val tokenUrl = config.tokenUrl?.takeIf(String::isNotBlank)
        // The discovery document is only consulted when no explicit token URL is configured
        val discoveryUrl = if (tokenUrl == null) {
            scheme.openIdConnectUrl?.takeIf(String::isNotBlank)
                ?: return AuthResult.AuthFailure.MissingOpenIdConnectUrl(scheme.schemeName)
        } else {
            null
        }
        // Discovery receives the client authentication method and grant type along with the URL,
        // so it can check the issuer supports them.
        val discoveredEndpoint = if (discoveryUrl != null) {
            when (val discovery = oidcResolver.discover(discoveryUrl, session, config.clientAuthentication.value, config.grantType)) {
                is DiscoveryResult.DiscoveryError -> return AuthResult.AuthFailure.DiscoveryFailure(discovery)
                is DiscoveryResult.Success -> discovery.tokenEndpoint
            }
        } else {
            null
        }
        // The explicit URL takes precedence. Otherwise the discovered endpoint is used, and if
        // that is also null the scheme is reported as lacking a usable URL.
        val endpointToken = tokenUrl ?: discoveredEndpoint
        ?: return AuthResult.AuthFailure.MissingOpenIdConnectUrl(scheme.schemeName)

        return resolveFlow(config, endpointToken, scheme.requiredScopes, session)
    }

    /**
     * Maps each acquisition outcome onto an `AuthResult`. Resolution failures and HTTP or response
     * failures stay distinct failure types.
     */
    private fun resolveFlow(
        config: OAuth2Config,
        tokenUrl: String,
        scopes: List<String>,
        session: Session,
    ): AuthResult =
        when (val outcome = tokenFlowResolver.acquireToken(config, tokenUrl, scopes, session)) {
            is TokenOutcome.Success -> parseTokenResponse(outcome.response.body.jsonObject)
            is TokenOutcome.Failure.ResolveFailed -> AuthResult.AuthFailure.CredentialResolutionFailure(outcome.failure)
            is TokenOutcome.Failure.ResponseFailed -> AuthResult.AuthFailure.TokenAcquisitionFailure(outcome.failure)
        }

    /**
     * Both fields must be JSON strings, or the response is invalid. The type check ignores case,
     * so "bearer" is accepted, while the header always carries "Bearer ".
     */
    private fun parseTokenResponse(body: Map<String, Value>): AuthResult {
        val accessToken = (body["access_token"] as? StringValue)?.string ?: return AuthResult.AuthFailure.InvalidTokenResponse
        val tokenType = (body["token_type"] as? StringValue)?.string ?: return AuthResult.AuthFailure.InvalidTokenResponse
        if (!tokenType.equals(BEARER_PREFIX, ignoreCase = true)) {
            return AuthResult.AuthFailure.UnsupportedTokenType(tokenType)
        }
        return AuthResult.AuthSuccess(SecurityParameter(SecurityParameterLocation.HEADER, AUTHORIZATION_HEADER, "$BEARER_PREFIX $accessToken"))
    }

    /**
     * `key` is the dotted configuration path the caller must supply, such as "security.basic".
     */
    private fun missingSchemeError(key: String): AuthResult.AuthFailure.MissingConfiguration =
        AuthResult.AuthFailure.MissingConfiguration(key)

    private companion object {
        const val AUTHORIZATION_HEADER = "Authorization"
        const val BEARER_PREFIX = "Bearer"
    }
}
