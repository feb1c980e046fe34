/*
 * Maps each supported OAuth2 grant type to the string that Jackson writes and reads, and rejects
 * any other string.
 */
package io.ralraro.arazzo.internal.auth

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class GrantType(@get:JsonValue val value: String) {
    CLIENT_CREDENTIALS("client_credentials"),
    PASSWORD("password"),
    JWT_BEARER("urn:ietf:params:oauth:grant-type:jwt-bearer");

    companion object Lookup {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): GrantType {
            // The match is exact and case-sensitive, so "password" yields PASSWORD but "Password"
            // throws.
            return entries.firstOrNull { grantType -> grantType.value == value }
                ?: throw IllegalArgumentException("Unsupported OAuth2 grant type '$value'")
        }
    }
}
