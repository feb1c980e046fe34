/*
 * Names the four sides a handle can sit on, which are written to and read from JSON as lowercase
 * strings.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class HandlePosition(val pos: String) {
    TOP("top"),
    BOTTOM("bottom"),
    RIGHT("right"),
    LEFT("left");

    @JsonValue
    fun toValue() = pos

    companion object {
        /**
         * Any string other than top, bottom, right or left throws IllegalArgumentException.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String) = entries.firstOrNull { it.pos == value } ?: throw IllegalArgumentException("Unknown type: $value")
    }
}
