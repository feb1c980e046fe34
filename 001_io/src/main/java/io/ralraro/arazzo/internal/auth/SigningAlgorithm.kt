/*
 * Lists the signing algorithms accepted for client assertions, each serialized by its own name,
 * and reports which key type each one needs.
 */
package io.ralraro.arazzo.internal.auth

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class SigningAlgorithm(@get:JsonValue val value: String) {
    RS256("RS256"),
    RS384("RS384"),
    RS512("RS512"),
    PS256("PS256"),
    PS384("PS384"),
    PS512("PS512"),
    ES256("ES256"),
    ES384("ES384"),
    ES512("ES512");

    /**
     * The ES algorithms give "EC"; every other entry, from the RS and PS families, gives "RSA", so
     * PS384 yields "RSA".
     */
    fun getKeyType(): String {
        return if (this in ecAlgorithms) {
            "EC"
        } else {
            "RSA"
        }
    }

    companion object Lookup {
        private val ecAlgorithms = setOf(ES256, ES384, ES512)

        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): SigningAlgorithm {
            // An unlisted name such as "HS256" throws IllegalArgumentException instead of
            // returning null.
            return entries.firstOrNull { algorithm -> algorithm.value == value }
                ?: throw IllegalArgumentException("Unsupported OAuth2 client assertion signing algorithm '$value'")
        }
    }
}
