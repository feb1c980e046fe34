/*
 * Holds the OAuth2 password flow settings as an OAuth2Config: username and password credential
 * sources, plus client identity, client authentication method and optional client-assertion
 * signing details. An omitted client id, secret or private key falls back to a default environment
 * source.
 */
package io.ralraro.arazzo.internal.auth

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.core.Result

/**
 * Registers "password" as this subtype's name for Jackson's polymorphic type handling.
 */
@JsonTypeName("password")
data class PasswordFlow(
    @JsonProperty("username") val username: CredentialSource,
    @JsonProperty("password") val password: CredentialSource,
    @JsonProperty("tokenUrl") override val tokenUrl: String? = null,
    @JsonProperty("clientId")
    override val clientId: ConfigValue<CredentialSource> =
        ConfigValue.Default(CredentialSource.EnvironmentSource("OAUTH_CLIENT_ID")),
    @JsonProperty("clientSecret")
    override val clientSecret: ConfigValue<CredentialSource> =
        ConfigValue.Default(CredentialSource.EnvironmentSource("OAUTH_CLIENT_SECRET")),
    @JsonProperty("clientAuthentication") override val clientAuthentication: ConfigValue<ClientAuthenticationMethod>,
    @JsonProperty("privateKey")
    override val privateKey: ConfigValue<CredentialSource> =
        ConfigValue.Default(CredentialSource.EnvironmentSource("OAUTH_CLIENT_PRIVATE_KEY")),
    @JsonProperty("signingAlgorithm") override val signingAlgorithm: ConfigValue<SigningAlgorithm>? = null,
    @JsonProperty("keyId") override val keyId: String? = null,
    @JsonProperty("clientAssertionAudience") override val clientAssertionAudience: String? = null,
) : OAuth2Config {
    /**
     * This is a body property, not a constructor parameter, so it is always PASSWORD; the getter
     * annotation makes Jackson still write it as "grantType".
     */
    @get:JsonProperty("grantType")
    override val grantType: GrantType = GrantType.PASSWORD

    /**
     * Validation consists only of the inherited client-assertion check; username and password are
     * not examined here.
     */
    override fun validate(): Result = validateClientAssertion()
}
