/*
 * Describes OAuth2 client-credentials settings read from configuration and is registered under the
 * type name "client_credentials". When client id, secret or private key are absent, they fall back
 * to environment-variable sources wrapped in ConfigValue.Default. clientAuthentication has no
 * default and must be supplied. Validation rejects the 'none' method and hands every other method
 * to validateClientAssertion.
 */
package io.ralraro.arazzo.internal.auth

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonTypeName
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.core.Result

@JsonTypeName("client_credentials")
data class ClientCredentialsOAuth2Config(
    @param:JsonProperty("tokenUrl") @field:JsonProperty("tokenUrl") override val tokenUrl: String? = null,
    @param:JsonProperty("clientId") @field:JsonProperty("clientId") override val clientId: ConfigValue<CredentialSource> =
        ConfigValue.Default(CredentialSource.EnvironmentSource("OAUTH_CLIENT_ID")),
    @param:JsonProperty("clientSecret") @field:JsonProperty("clientSecret") override val clientSecret: ConfigValue<CredentialSource> =
        ConfigValue.Default(CredentialSource.EnvironmentSource("OAUTH_CLIENT_SECRET")),
    @param:JsonProperty("clientAuthentication") @field:JsonProperty("clientAuthentication") override val clientAuthentication: ConfigValue<ClientAuthenticationMethod>,
    @param:JsonProperty("privateKey") @field:JsonProperty("privateKey") override val privateKey: ConfigValue<CredentialSource> =
        ConfigValue.Default(CredentialSource.EnvironmentSource("OAUTH_CLIENT_PRIVATE_KEY")),
    @param:JsonProperty("signingAlgorithm") @field:JsonProperty("signingAlgorithm") override val signingAlgorithm: ConfigValue<SigningAlgorithm>? = null,
    @param:JsonProperty("keyId") @field:JsonProperty("keyId") override val keyId: String? = null,
    @param:JsonProperty("clientAssertionAudience") @field:JsonProperty("clientAssertionAudience") override val clientAssertionAudience: String? = null
) : OAuth2Config {
    /**
     * Fixed for this type and written by Jackson as "grantType". It is not a constructor
     * parameter, so input cannot change it.
     */
    @get:JsonProperty("grantType")
    override val grantType = GrantType.CLIENT_CREDENTIALS

    /**
     * Checks the enum held in clientAuthentication: NONE yields a Failure, while
     * CLIENT_SECRET_POST, for example, goes on to the client-assertion checks.
     */
    override fun validate(): Result =
        if (clientAuthentication.value == ClientAuthenticationMethod.NONE)
            /**
             * The last argument names the field the failure refers to.
             */
            Result.Failure("clientAuthentication 'none' is only supported with the password grant", null, "clientAuthentication")
        else validateClientAssertion()
}
