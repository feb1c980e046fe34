/*
 * Holds the username and password for basic authentication, each given as a CredentialSource that
 * Jackson binds by name.
 */
package io.ralraro.arazzo.internal.auth

import com.fasterxml.jackson.annotation.JsonProperty

data class BasicAuthConfig(
    @param:JsonProperty("username") @field:JsonProperty("username") val username: CredentialSource,
    @param:JsonProperty("password") @field:JsonProperty("password") val password: CredentialSource,
)
