/*
 * Tells whether a handle is a source or a target, using the strings "source" and "target" in JSON.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class HandleType(val type: String) {
    SOURCE("source"),
    TARGET("target");

    @JsonValue
    fun toValue() = type

    companion object {
        /**
         * Unknown strings throw IllegalArgumentException.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String) = entries.firstOrNull { it.type == value } ?: throw IllegalArgumentException("Unknown type: $value")
    }
}
