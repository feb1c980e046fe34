/*
 * Maps the OAuth2 client authentication method names used in configuration to enum entries.
 * Jackson writes each entry as its string value and reads it back through fromValue, and the
 * helper checks tell whether the method needs a client secret or a private key.
 */
package io.ralraro.arazzo.internal.auth

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class ClientAuthenticationMethod(@get:JsonValue val value: String) {
    CLIENT_SECRET_BASIC("client_secret_basic"),
    CLIENT_SECRET_POST("client_secret_post"),
    PRIVATE_KEY_JWT("private_key_jwt"),
    NONE("none");

    fun usesClientSecret(): Boolean = this == CLIENT_SECRET_BASIC || this == CLIENT_SECRET_POST
    fun usesPrivateKey(): Boolean = this == PRIVATE_KEY_JWT

    companion object {
        /**
         * Matches the exact, case-sensitive string, so "Client_Secret_Basic" or an unknown name
         * throws IllegalArgumentException.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ClientAuthenticationMethod =
            entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unsupported OAuth2 client authentication method '$value'")
    }
}
