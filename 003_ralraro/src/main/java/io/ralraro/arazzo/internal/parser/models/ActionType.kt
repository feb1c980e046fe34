/*
 * Lists the three action kinds, each tied to a lowercase string that Jackson reads through
 * fromValue and writes through toString.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class ActionType(val value: String) {
    End("end"),
    Retry("retry"),
    Goto("goto");

    companion object {
        /**
         * Matching is exact, so "End" or any unknown string throws IllegalArgumentException.
         */
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): ActionType = when(value) {
            "end" -> End
            "retry" -> Retry
            "goto" -> Goto
            else -> throw IllegalArgumentException("Action type not supported: $value")
        }
    }

    @JsonValue
    override fun toString(): String {
        return value
    }
}
