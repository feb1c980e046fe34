/*
 * Maps the two Twirp media type strings to enum constants, and Jackson writes each constant back
 * as its exact string.
 */
package io.ralraro.arazzo.internal.parser.models.step.rpc.twirp

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

public enum class TwirpContentType(public val value: String) {
    PROTOBUF("application/protobuf"),
    JSON("application/json");

    @JsonValue
    public fun toValue(): String = value

    public companion object {
        /**
         * Jackson calls this when reading; any string not exactly equal to either media type,
         * including one with different casing, throws IllegalArgumentException.
         */
        @JvmStatic
        @JsonCreator
        public fun fromValue(value: String): TwirpContentType =
            entries.firstOrNull { it.value == value }
                ?: throw IllegalArgumentException("Unsupported Twirp contentType: " + value)
    }
}
