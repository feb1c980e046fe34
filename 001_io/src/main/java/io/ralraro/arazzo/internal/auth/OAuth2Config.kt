/*
 * Declares the common shape of the OAuth2 grant configurations. Jackson picks the concrete class
 * from the grantType property among three registered subtypes. getParameters collects the
 * credential sources a config depends on. Which sources it collects depends on the client
 * authentication method and on the concrete grant type.
 */
package io.ralraro.arazzo.internal.auth

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.core.Result

/**
 * With EXISTING_PROPERTY, the incoming grantType both chooses the subtype and is exposed through
 * each subtype's own grantType property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "grantType")
@JsonSubTypes(
    JsonSubTypes.Type(value = ClientCredentialsOAuth2Config::class, name = "client_credentials"),
    JsonSubTypes.Type(value = PasswordFlow::class, name = "password"),
    JsonSubTypes.Type(value = JwtBearerOAuth2Config::class, name = "urn:ietf:params:oauth:grant-type:jwt-bearer"),
)
sealed interface OAuth2Config {
    val grantType: GrantType
    val tokenUrl: String?
    val clientAssertionAudience: String?
    val clientId: ConfigValue<CredentialSource>
    val clientSecret: ConfigValue<CredentialSource>
    val clientAuthentication: ConfigValue<ClientAuthenticationMethod>
    val privateKey: ConfigValue<CredentialSource>
    val signingAlgorithm: ConfigValue<SigningAlgorithm>?
    val keyId: String?

    fun validate(): Result

    fun getParameters(): List<CredentialSource> {
        return buildList {
            // A JWT bearer grant without client authentication needs the client id only when it is set explicitly
            if (!(clientAuthentication.value == ClientAuthenticationMethod.NONE && this@OAuth2Config is JwtBearerOAuth2Config) || this@OAuth2Config.clientId is ConfigValue.Value){
                add(clientId.value)
            }
            if (clientAuthentication.value.usesClientSecret()){
                add(clientSecret.value)
            }
            if (clientAuthentication.value.usesPrivateKey()){
                add(privateKey.value)
            }
            if (this@OAuth2Config is JwtBearerOAuth2Config){
                // The grant assertion key is added in addition to any client-authentication
                // private key, so a JWT bearer config using a private-key method lists both.
                add(this@OAuth2Config.grantAssertion.privateKey.value)
            }
            if (this@OAuth2Config is PasswordFlow){
                // For the password flow, username and password come last, after any client
                // credentials.
                add(this@OAuth2Config.username)
                add(this@OAuth2Config.password)
            }
        }
    }
}
