/*
 * Maps flow action kinds to their lowercase JSON strings; Jackson writes a constant through
 * toString and reads one back through parseValue.
 */
package io.ralraro.arazzo.internal.step

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import io.ralraro.core.pattern.ContractException

enum class ActionType(
    @field:JsonProperty("value") val value: String,
) {
    GOTO("goto"),
    END("end"),
    RETRY("retry");

    @JsonValue
    override fun toString(): String = value

    internal companion object {
        /**
         * Matching is exact and case-sensitive, so "GOTO" throws ContractException carrying the
         * input.
         */
        @JvmStatic
        @JsonCreator
        fun parseValue(input: String): ActionType = entries.find { it.value == input }
            ?: throw ContractException("Action type not supported: $input", input)
    }
}
