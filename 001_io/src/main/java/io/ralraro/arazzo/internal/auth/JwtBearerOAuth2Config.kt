/*
 * Holds the configuration for the OAuth2 JWT bearer grant, which Jackson deserializes under the
 * grant type URN. When client id, secret and private key are absent, they default to
 * environment-variable credential sources. Client authentication has no default and must be
 * supplied. validate checks the grant assertion fields in a fixed order and then moves on to the
 * client assertion checks.
 */
package io.ralraro.arazzo.internal.auth

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.core.Result

/**
 * This name must equal the one registered for this class in OAuth2Config's subtype list, or the
 * grantType value will not select it.
 */
@JsonTypeName("urn:ietf:params:oauth:grant-type:jwt-bearer")
data class JwtBearerOAuth2Config(
    @param:JsonProperty("grantAssertion")
    @field:JsonProperty("grantAssertion")
    val grantAssertion: GrantAssertion,
    @param:JsonProperty("tokenUrl")
    @field:JsonProperty("tokenUrl")
    override val tokenUrl: String? = null,
    @param:JsonProperty("clientId")
    @field:JsonProperty("clientId")
    override val clientId: ConfigValue<CredentialSource> = ConfigValue.Default(CredentialSource.EnvironmentSource("OAUTH_CLIENT_ID")),
    @param:JsonProperty("clientSecret")
    @field:JsonProperty("clientSecret")
    override val clientSecret: ConfigValue<CredentialSource> = ConfigValue.Default(CredentialSource.EnvironmentSource("OAUTH_CLIENT_SECRET")),
    @param:JsonProperty("clientAuthentication")
    @field:JsonProperty("clientAuthentication")
    override val clientAuthentication: ConfigValue<ClientAuthenticationMethod>,
    @param:JsonProperty("privateKey")
    @field:JsonProperty("privateKey")
    override val privateKey: ConfigValue<CredentialSource> = ConfigValue.Default(CredentialSource.EnvironmentSource("OAUTH_CLIENT_PRIVATE_KEY")),
    @param:JsonProperty("signingAlgorithm")
    @field:JsonProperty("signingAlgorithm")
    override val signingAlgorithm: ConfigValue<SigningAlgorithm>? = null,
    @param:JsonProperty("keyId")
    @field:JsonProperty("keyId")
    override val keyId: String? = null,
    @param:JsonProperty("clientAssertionAudience")
    @field:JsonProperty("clientAssertionAudience")
    override val clientAssertionAudience: String? = null,
) : OAuth2Config {
    // This value is not a constructor parameter, so it is always JWT_BEARER whatever the input
    // held. The annotated getter exposes it under the grantType name.
    @get:JsonProperty("grantType")
    override val grantType: GrantType = GrantType.JWT_BEARER

    // Returns the first failure found, with the offending field path as the third argument. Issuer
    // and subject must not be blank, while audience and keyId may be null but not blank. For
    // example, an audience of "  " fails, but a null audience passes.
    override fun validate(): Result {
        if (grantAssertion.issuer.isBlank()) {
            return Result.Failure("OAuth2 JWT Bearer grant issuer must not be blank", null, "grantAssertion.issuer")
        }
        if (grantAssertion.subject.isBlank()) {
            return Result.Failure("OAuth2 JWT Bearer grant subject must not be blank", null, "grantAssertion.subject")
        }
        if (grantAssertion.audience?.isBlank() == true) {
            return Result.Failure("OAuth2 JWT Bearer grant audience must not be blank", null, "grantAssertion.audience")
        }
        if (grantAssertion.keyId?.isBlank() == true) {
            return Result.Failure("OAuth2 JWT Bearer grant key ID must not be blank", null, "grantAssertion.keyId")
        }
        // The client assertion settings are checked only after every grant assertion field has
        // passed.
        return validateClientAssertion()
    }
}
