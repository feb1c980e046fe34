/*
 * Binds the JWT bearer grant assertion settings from JSON: issuer, subject, an optional audience
 * and key id, a signing algorithm and a private key source.
 */
package io.ralraro.arazzo.internal.auth

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.arazzo.internal.config.ConfigValue

/**
 * Only signingAlgorithm has no default, so it must be supplied; an omitted privateKey falls back
 * to ConfigValue.Default wrapping an environment source.
 */
data class GrantAssertion(
    @JsonProperty("issuer") val issuer: String,
    @JsonProperty("subject") val subject: String,
    @JsonProperty("audience") val audience: String? = null,
    @JsonProperty("privateKey") val privateKey: ConfigValue<CredentialSource> =
        ConfigValue.Default(CredentialSource.EnvironmentSource("OAUTH_JWT_BEARER_PRIVATE_KEY")),
    @JsonProperty("signingAlgorithm") val signingAlgorithm: ConfigValue<SigningAlgorithm>,
    @JsonProperty("keyId") val keyId: String? = null,
)
