/*
 * Models one layer of an OAuth2 security profile read by Jackson, where `Nulls.FAIL` rejects an
 * explicit JSON null, so null here only ever means the property was absent. Layers are combined by
 * calling `merge` on the higher-priority layer with a lower-priority one. `build` then runs on the
 * merged result to check required and conflicting settings. It produces the `OAuth2Config` subtype
 * for the grant type and throws `ProfileException` when a check fails.
 */
package io.ralraro.arazzo.internal.security

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import io.ralraro.arazzo.internal.auth.ClientAuthenticationMethod
import io.ralraro.arazzo.internal.auth.ClientCredentialsOAuth2Config
import io.ralraro.arazzo.internal.auth.CredentialSource
import io.ralraro.arazzo.internal.auth.GrantType
import io.ralraro.arazzo.internal.auth.JwtBearerOAuth2Config
import io.ralraro.arazzo.internal.auth.OAuth2Config
import io.ralraro.arazzo.internal.auth.PasswordFlow
import io.ralraro.arazzo.internal.auth.SigningAlgorithm
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.profile.ProfileException
import io.ralraro.arazzo.internal.profile.requireProfileValue

data class OAuth2Partial(
    @JsonProperty("grantType") @JsonSetter(nulls = Nulls.FAIL) val grantType: GrantType? = null,
    @JsonProperty("tokenUrl") @JsonSetter(nulls = Nulls.FAIL) val tokenUrl: String? = null,
    @JsonProperty("clientAuthentication") @JsonSetter(nulls = Nulls.FAIL) val clientAuthentication: ClientAuthenticationMethod? = null,
    @JsonProperty("clientId") @JsonSetter(nulls = Nulls.FAIL) val clientId: CredentialSource? = null,
    @JsonProperty("clientSecret") @JsonSetter(nulls = Nulls.FAIL) val clientSecret: CredentialSource? = null,
    @JsonProperty("privateKey") @JsonSetter(nulls = Nulls.FAIL) val privateKey: CredentialSource? = null,
    @JsonProperty("signingAlgorithm") @JsonSetter(nulls = Nulls.FAIL) val signingAlgorithm: SigningAlgorithm? = null,
    @JsonProperty("keyId") @JsonSetter(nulls = Nulls.FAIL) val keyId: String? = null,
    @JsonProperty("clientAssertionAudience") @JsonSetter(nulls = Nulls.FAIL) val clientAssertionAudience: String? = null,
    @JsonProperty("grantAssertion") @JsonSetter(nulls = Nulls.FAIL) val grantAssertion: OAuth2GrantAssertionPartial? = null,
    @JsonProperty("username") @JsonSetter(nulls = Nulls.FAIL) val username: CredentialSource? = null,
    @JsonProperty("password") @JsonSetter(nulls = Nulls.FAIL) val password: CredentialSource? = null,
) {
    // Fills unset values from base; a base with a different grant type is ignored.
    fun merge(base: OAuth2Partial): OAuth2Partial {
        // Only two different non-null grant types cause the skip; if either layer omits its grant
        // type, merging goes ahead and the one that is set wins.
        if (grantType != null && base.grantType != null && grantType != base.grantType) return this
        val resolvedGrantType = grantType ?: base.grantType
        // Under `CLIENT_CREDENTIALS`, a base `clientAuthentication` of `NONE` and any base
        // username or password are not inherited. A layer that switches to client credentials
        // therefore doesn't pick up password-grant values, which `build` would reject, and it must
        // set its own authentication method or `build` fails.
        return copy(
            grantType = resolvedGrantType,
            tokenUrl = tokenUrl ?: base.tokenUrl,
            clientAuthentication = clientAuthentication ?: base.clientAuthentication
                ?.takeIf { resolvedGrantType != GrantType.CLIENT_CREDENTIALS || it != ClientAuthenticationMethod.NONE },
            clientId = clientId ?: base.clientId,
            clientSecret = clientSecret ?: base.clientSecret,
            privateKey = privateKey ?: base.privateKey,
            signingAlgorithm = signingAlgorithm ?: base.signingAlgorithm,
            keyId = keyId ?: base.keyId,
            clientAssertionAudience = clientAssertionAudience ?: base.clientAssertionAudience,
            grantAssertion = if (resolvedGrantType == GrantType.JWT_BEARER) {
                // Merges field by field only when both layers have an assertion; if this layer has
                // none, the base assertion is taken whole.
                grantAssertion?.merge(base.grantAssertion) ?: base.grantAssertion
            } else {
                // For other grants the base assertion is dropped, so a leftover assertion in a
                // base layer can't trigger the JWT-only check in `build`.
                grantAssertion
            },
            username = username ?: base.username.takeIf { resolvedGrantType != GrantType.CLIENT_CREDENTIALS },
            password = password ?: base.password.takeIf { resolvedGrantType != GrantType.CLIENT_CREDENTIALS },
        )
    }

    /**
     * Validation runs before the `when`, so a client-credentials profile with a username fails
     * even though it would otherwise build.
     */
    fun build(): OAuth2Config {
        val grantType = requireProfileValue(grantType, "security.oauth2.grantType")
        // Unset credentials become `ConfigValue.Default` environment-variable sources, while
        // configured ones are wrapped as `ConfigValue.Value`. This keeps a caller able to tell the
        // two apart.
        val clientId = choose(clientId, CredentialSource.EnvironmentSource("OAUTH_CLIENT_ID"))
        val clientSecret = choose(clientSecret, CredentialSource.EnvironmentSource("OAUTH_CLIENT_SECRET"))
        val privateKey = choose(privateKey, CredentialSource.EnvironmentSource("OAUTH_CLIENT_PRIVATE_KEY"))
        val clientAuthentication: ConfigValue<ClientAuthenticationMethod> =
            ConfigValue.Value(requireProfileValue(clientAuthentication, "security.oauth2.clientAuthentication"))
        // The signing algorithm is mandatory only when the chosen authentication method reports
        // `usesPrivateKey()`. Otherwise a missing one stays null rather than defaulting.
        val signingAlgorithm = signingAlgorithm?.let { ConfigValue.Value(it) }
            ?: if (clientAuthentication.value.usesPrivateKey()) {
                throw ProfileException("Required profile value 'security.oauth2.signingAlgorithm' is missing")
            } else {
                null
            }
        // Username and password are accepted only for the password grant; both this check and the
        // next one reject them for the other two grants.
        if (grantType == GrantType.CLIENT_CREDENTIALS && (username != null || password != null)) {
            throw ProfileException("security.oauth2.username and password require the password grant")
        }
        if (grantType == GrantType.JWT_BEARER && (username != null || password != null)) {
            throw ProfileException("security.oauth2.username and password require the password grant")
        }
        // A grant assertion set on any non-JWT grant is an error rather than being ignored.
        if (grantType != GrantType.JWT_BEARER && grantAssertion != null) {
            throw ProfileException("security.oauth2.grantAssertion requires the JWT Bearer grant")
        }

        // The `when` has no `else`, so it relies on `GrantType` having exactly these three values;
        // adding a constant makes this expression stop compiling until a branch is added.
        return when (grantType) {
            GrantType.CLIENT_CREDENTIALS -> ClientCredentialsOAuth2Config(
                tokenUrl,
                clientId,
                clientSecret,
                clientAuthentication,
                privateKey,
                signingAlgorithm,
                keyId,
                clientAssertionAudience,
            )

            // Username and password are required here even though they can come from a base layer
            // through `merge`.
            GrantType.PASSWORD -> PasswordFlow(
                requireProfileValue(username, "security.oauth2.username"),
                requireProfileValue(password, "security.oauth2.password"),
                tokenUrl,
                clientId,
                clientSecret,
                clientAuthentication,
                privateKey,
                signingAlgorithm,
                keyId,
                clientAssertionAudience,
            )

            // A missing assertion is reported here rather than during validation, because only
            // this grant needs one.
            GrantType.JWT_BEARER -> JwtBearerOAuth2Config(
                grantAssertion?.toOAuth2GrantAssertion()
                    ?: throw ProfileException("security.oauth2.grantAssertion is required for the JWT Bearer grant"),
                tokenUrl,
                clientId,
                clientSecret,
                clientAuthentication,
                privateKey,
                signingAlgorithm,
                keyId,
                clientAssertionAudience,
            )
        }
    }

    /**
     * Wraps a present value as `Value` and otherwise supplies the given fallback as `Default`. For
     * example, `choose(null, src)` yields `Default(src)`.
     */
    private fun <T> choose(value: T?, default: T): ConfigValue<T> =
        if (value == null) ConfigValue.Default(default) else ConfigValue.Value(value)
}
