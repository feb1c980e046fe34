/*
 * Enumerates broker types, read and written by their string value; fromValue needs an exact,
 * case-sensitive match, so "In-Memory" throws IllegalArgumentException.
 */
package io.ralraro.async.internal.client.config

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class BrokerType(@JsonValue val value: String) {
    EXTERNAL("external"),
    IN_MEMORY("in-memory");

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromValue(value: String): BrokerType {
            return entries.find { it.value == value }
                ?: throw IllegalArgumentException("Unknown broker type: $value")
        }
    }
}
