/*
 * Maps action types to and from their lowercase JSON strings through Jackson: toString yields the
 * value when writing, and fromValue does the reverse when reading.
 */
package io.ralraro.arazzo.internal.async

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.core.pattern.ContractException

enum class ActionType(
    @field:JsonProperty("value")
    val value: String,
) {
    GOTO("goto"),
    END("end"),
    RETRY("retry");

    @JsonValue
    override fun toString(): String = value

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ActionType {
            // Matching is exact and case-sensitive, so "retry" gives RETRY while "Retry" throws a
            // ContractException.
            return entries.firstOrNull { it.value == value }
                ?: throw ContractException("Action type not supported: $value", value)
        }
    }
}
