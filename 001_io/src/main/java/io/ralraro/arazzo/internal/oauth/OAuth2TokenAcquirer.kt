/*
 * Obtains an OAuth2 access token for one configured flow. It resolves the client ID, client
 * secret, private key and grant-specific credentials through the injected CredentialResolver, then
 * builds the grant and signs any assertions. It assembles a TokenRequestConfig and hands it to
 * OAuth2TokenClient. Any failure while resolving or signing returns a TokenOutcome.Failure at
 * once, before any HTTP call is made. The client assertion is signed over the same base config
 * that is then sent, as a copy that carries the assertion.
 */
package io.ralraro.arazzo.internal.oauth

import io.ralraro.arazzo.internal.auth.ClientAuthenticationMethod
import io.ralraro.arazzo.internal.auth.ClientCredentialsOAuth2Config
import io.ralraro.arazzo.internal.auth.CredentialResolver
import io.ralraro.arazzo.internal.auth.CredentialSource
import io.ralraro.arazzo.internal.auth.JwtBearerOAuth2Config
import io.ralraro.arazzo.internal.auth.OAuth2Config
import io.ralraro.arazzo.internal.auth.PasswordFlow
import io.ralraro.arazzo.internal.auth.ResolveResult
import io.ralraro.arazzo.internal.client.Session
import io.ralraro.arazzo.internal.config.ConfigValue

internal class OAuth2TokenAcquirer(
    private val secretSource: CredentialResolver,
) {
    private val tokenClient = OAuth2TokenClient()
    /**
     * A single issuer signs both the JWT Bearer grant assertion and the private_key_jwt client
     * assertion.
     */
    private val assertionSigner = JwtAssertionIssuer()

    fun acquireToken(
        config: OAuth2Config,
        tokenUrl: String,
        scopes: List<String>,
        session: Session,
    ): TokenOutcome {
        val clientAuthenticationMethod = config.clientAuthentication.value
        // A JWT Bearer grant without client authentication only uses a client ID that was explicitly configured
        val clientIdSource = if (
            clientAuthenticationMethod == ClientAuthenticationMethod.NONE &&
            config is JwtBearerOAuth2Config
        ) {
            // The safe cast keeps only a ConfigValue.Value. Any other ConfigValue variant yields
            // null here, so no client ID is resolved or sent.
            config.clientId as? ConfigValue.Value<CredentialSource?>
        } else {
            config.clientId
        }?.value

        // A null source leaves clientId null without asking the resolver. A source that fails to
        // resolve ends acquireToken with ResolveFailed, because the lambda's return is non-local
        // through the inline resolveOrElse.
        val clientId: String? = clientIdSource?.let { source ->
            resolveOrElse(resolveSecret(source, "security.oauth2.clientId", session)) {
                return TokenOutcome.Failure.ResolveFailed(it)
            }
        }

        // Unlike the client ID, a missing secret source is an error: resolveSecret turns null into
        // MissingConfiguration with this key.
        val clientSecret = if (clientAuthenticationMethod.usesClientSecret()) {
            resolveOrElse(resolveSecret(config.clientSecret.value, "security.oauth2.clientSecret", session)) {
                return TokenOutcome.Failure.ResolveFailed(it)
            }
        } else {
            null
        }

        val privateKey = if (clientAuthenticationMethod.usesPrivateKey()) {
            resolveOrElse(resolveSecret(config.privateKey.value, "security.oauth2.privateKey", session)) {
                return TokenOutcome.Failure.ResolveFailed(it)
            }
        } else {
            null
        }

        // Client credentials need no extra secrets. The password grant resolves its username and
        // password. JWT Bearer resolves its own private key and signs a grant assertion.
        val grant = when (config) {
            is ClientCredentialsOAuth2Config -> TokenRequest.ClientCredentials
            is PasswordFlow -> resolveOrElse(resolvePasswordCredentials(config, session)) {
                return TokenOutcome.Failure.ResolveFailed(it)
            }
            is JwtBearerOAuth2Config -> {
                val privateKeyValue = resolveOrElse(resolveSecret(
                    config.grantAssertion.privateKey.value,
                    "security.oauth2.grantAssertion.privateKey",
                    session,
                )) { return TokenOutcome.Failure.ResolveFailed(it) }

                val assertion = try {
                    // When no audience is configured, the token URL itself becomes the assertion
                    // audience. Scopes are passed in the same formatted form the token request
                    // uses.
                    assertionSigner.signGrantAssertion(
                        issuer = config.grantAssertion.issuer,
                        subject = config.grantAssertion.subject,
                        audience = config.grantAssertion.audience ?: tokenUrl,
                        scopes = TokenRequestConfig.formatScopes(scopes),
                        privateKeyPem = privateKeyValue,
                        algorithm = config.grantAssertion.signingAlgorithm.value,
                        keyId = config.grantAssertion.keyId,
                    )
                } catch (error: IllegalArgumentException) {
                    // Signing reports a bad key or algorithm as IllegalArgumentException. This is
                    // surfaced as InvalidConfig rather than a resolve failure, with a fixed
                    // message when the exception has none.
                    return TokenOutcome.Failure.ResponseFailed(
                        TokenResponse.ResponseFailure.InvalidConfig(
                            error.message ?: "OAuth2 JWT Bearer grant assertion signing configuration is invalid"
                        )
                    )
                }
                TokenRequest.JwtBearer(assertion = assertion)
            }
        }

        // Built before the client assertion because signClientAssertion takes this config as
        // input. clientAssertion stays unset until the copy at the final call.
        val baseTokenRequestConfig = TokenRequestConfig(
            tokenUrl = tokenUrl,
            clientId = clientId,
            clientSecret = clientSecret,
            scopes = scopes,
            grant = grant,
            clientAuthentication = clientAuthenticationMethod,
            clientAssertionAudience = config.clientAssertionAudience,
        )

        // privateKey is non-null only when the method uses a private key, so a client assertion is
        // signed only for that method. A missing signing algorithm fails with InvalidConfig before
        // signing is attempted.
        val clientAssertion = privateKey?.let {
            val algorithm = config.signingAlgorithm?.value
                ?: return TokenOutcome.Failure.ResponseFailed(
                    TokenResponse.ResponseFailure.InvalidConfig(
                        "OAuth2 client signing algorithm is required for 'private_key_jwt'"
                    )
                )

            try {
                assertionSigner.signClientAssertion(
                    tokenRequestConfig = baseTokenRequestConfig,
                    privateKeyPem = it,
                    algorithm = algorithm,
                    keyId = config.keyId,
                )
            } catch (error: IllegalArgumentException) {
                return TokenOutcome.Failure.ResponseFailed(
                    TokenResponse.ResponseFailure.InvalidConfig(
                        error.message ?: "OAuth2 client assertion signing configuration is invalid"
                    )
                )
            }
        }

        return toTokenResult(tokenClient.fetchToken(baseTokenRequestConfig.copy(clientAssertion = clientAssertion), session))
    }

    /**
     * Inline, so a return inside onFailure leaves the calling function. acquireToken uses this to
     * return a Failure, and resolvePasswordCredentials returns the ResolveFailure itself as its
     * result.
     */
    private inline fun <T> resolveOrElse(result: ResolveResult<T>, onFailure: (ResolveResult.ResolveFailure) -> T): T =
        when (result) {
            is ResolveResult.ResolveSuccess -> result.value
            is ResolveResult.ResolveFailure -> onFailure(result)
        }

    private fun resolvePasswordCredentials(flow: PasswordFlow, session: Session): ResolveResult<TokenRequest> {
        // The username is resolved first, so when both are missing only the username failure is
        // reported.
        val username = resolveOrElse(resolveSecret(flow.username, "security.oauth2.username", session)) { return it }

        val password = resolveOrElse(resolveSecret(flow.password, "security.oauth2.password", session)) { return it }

        return ResolveResult.ResolveSuccess(
            TokenRequest.Password(username, password)
        )
    }

    private fun toTokenResult(result: TokenResponse): TokenOutcome =
        when (result) {
            is TokenResponse.ResponseSuccess -> TokenOutcome.Success(result)
            is TokenResponse.ResponseFailure -> TokenOutcome.Failure.ResponseFailed(result)
        }

    /**
     * A null source produces MissingConfiguration naming the config key. Otherwise the resolver's
     * result is passed through unchanged.
     */
    private fun resolveSecret(value: CredentialSource?, key: String, session: Session): ResolveResult<String> =
        value?.let { secretSource.resolve(it, session) } ?: ResolveResult.ResolveFailure.MissingConfiguration(key)
}
