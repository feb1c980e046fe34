/*
 * Maps Connect content-type strings to enum constants, which Jackson writes as their strings and
 * reads back by exact match.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc.connect

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class ConnectContentType(val value: String) {
    PROTO("application/proto"),
    JSON("application/json"),
    CONNECT_PROTO("application/connect+proto"),
    CONNECT_JSON("application/connect+json");

    @JsonValue
    fun toValue(): String = value

    companion object {
        /**
         * Lookup is exact and case-sensitive, so any other spelling throws
         * IllegalArgumentException rather than returning null.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ConnectContentType =
            entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unsupported Connect contentType: $value")
    }
}
