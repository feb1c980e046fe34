/*
 * Lists the decision kinds and converts each one to and from its JSON string.
 */
package io.ralraro.arazzo.internal.dto

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class DecisionDataType(val value: String) {
    END("end"),
    GOTO("goto"),
    RETRY("retry"),
    /**
     * "successCriteria" is the only camelCase value; the other three values are lowercase words.
     */
    SUCCESS_CRITERIA("successCriteria");
    @JsonValue
    fun toValue(): String = value

    companion object {
        /**
         * Unknown or differently cased input, such as "Goto", throws IllegalArgumentException and
         * does not fall back to any constant.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): DecisionDataType =
            entries.find { it.value == value }
                ?: throw IllegalArgumentException("Unknown type: $value")
    }
}
