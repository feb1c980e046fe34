/*
 * Holds the basic-auth username and password read from JSON, each optional so that layers can be
 * combined with merge before toBasicAuthCredentials builds a BasicAuthConfig.
 */
package io.ralraro.arazzo.internal.security

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSetter
import com.fasterxml.jackson.annotation.Nulls
import io.ralraro.arazzo.internal.auth.BasicAuthConfig
import io.ralraro.arazzo.internal.auth.CredentialSource
import io.ralraro.arazzo.internal.profile.requireProfileValue

/**
 * Nulls.FAIL makes an explicit JSON null fail deserialization, so a null field read from JSON
 * means the key was absent, which merge treats as unset.
 */
data class BasicAuthPartial(
    @field:JsonProperty("username")
    @param:JsonProperty("username")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val username: CredentialSource? = null,
    @field:JsonProperty("password")
    @param:JsonProperty("password")
    @param:JsonSetter(nulls = Nulls.FAIL)
    val password: CredentialSource? = null,
) {
    // Values set here take precedence over those of [other].
    fun merge(other: BasicAuthPartial): BasicAuthPartial {
        return copy(
            username = username ?: other.username,
            password = password ?: other.password,
        )
    }

    /**
     * Each field goes through requireProfileValue with its dotted config path, so this belongs
     * after every layer has been merged.
     */
    fun toBasicAuthCredentials(): BasicAuthConfig {
        return BasicAuthConfig(
            username = username.requireProfileValue("security.basic.username"),
            password = password.requireProfileValue("security.basic.password"),
        )
    }
}
