/*
 * Collects optional OAuth2 grant assertion settings from JSON, lets layers merge field by field,
 * and builds a GrantAssertion once merging is done. Issuer, subject and signing algorithm go
 * through requireProfileValue, the private key falls back to an environment source, and audience
 * and key id stay optional.
 */
package io.ralraro.arazzo.internal.security

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import io.ralraro.arazzo.internal.auth.CredentialSource
import io.ralraro.arazzo.internal.auth.GrantAssertion
import io.ralraro.arazzo.internal.auth.SigningAlgorithm
import io.ralraro.arazzo.internal.config.ConfigValue
import io.ralraro.arazzo.internal.profile.requireProfileValue

/**
 * Nulls.FAIL on every parameter makes an explicit JSON null fail deserialization, so a null field
 * read from JSON means the key was absent.
 */
data class OAuth2GrantAssertionPartial(
    @field:JsonProperty("issuer")
    @param:JsonProperty("issuer")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val issuer: String? = null,
    @field:JsonProperty("subject")
    @param:JsonProperty("subject")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val subject: String? = null,
    @field:JsonProperty("audience")
    @param:JsonProperty("audience")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val audience: String? = null,
    @field:JsonProperty("privateKey")
    @param:JsonProperty("privateKey")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val privateKey: CredentialSource? = null,
    @field:JsonProperty("signingAlgorithm")
    @param:JsonProperty("signingAlgorithm")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val signingAlgorithm: SigningAlgorithm? = null,
    @field:JsonProperty("keyId")
    @param:JsonProperty("keyId")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val keyId: String? = null,
) {
    // Values set here take precedence over those of [other].
    fun merge(other: OAuth2GrantAssertionPartial?): OAuth2GrantAssertionPartial {
        // A missing lower layer leaves this one unchanged.
        if (other == null) return this

        return copy(
            issuer = issuer ?: other.issuer,
            subject = subject ?: other.subject,
            audience = audience ?: other.audience,
            privateKey = privateKey ?: other.privateKey,
            signingAlgorithm = signingAlgorithm ?: other.signingAlgorithm,
            keyId = keyId ?: other.keyId,
        )
    }

    fun toOAuth2GrantAssertion(): GrantAssertion {
        // The private key is wrapped as ConfigValue.Default when unset and ConfigValue.Value when
        // set, so the result keeps whether it was configured; signingAlgorithm is always wrapped
        // as Value.
        return GrantAssertion(
            issuer = issuer.requireProfileValue("security.oauth2.grantAssertion.issuer"),
            subject = subject.requireProfileValue("security.oauth2.grantAssertion.subject"),
            audience = audience,
            privateKey = privateKey.defaultProfileValue(CredentialSource.EnvironmentSource("OAUTH_JWT_BEARER_PRIVATE_KEY")),
            signingAlgorithm = ConfigValue.Value(signingAlgorithm.requireProfileValue("security.oauth2.grantAssertion.signingAlgorithm")),
            keyId = keyId,
        )
    }

    // Wraps a configured value, or falls back to the given default when none is set.
    private fun <T> T?.defaultProfileValue(default: T): ConfigValue<T> {
        // For example, a null privateKey yields
        // Default(EnvironmentSource("OAUTH_JWT_BEARER_PRIVATE_KEY")), while any set source yields
        // Value(source).
        return if (this == null) ConfigValue.Default(default) else ConfigValue.Value(this)
    }
}
