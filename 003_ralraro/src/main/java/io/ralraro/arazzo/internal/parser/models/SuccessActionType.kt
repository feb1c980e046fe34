/*
 * Enum of success action kinds, read from and written to JSON as "end" or "goto".
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

enum class SuccessActionType(val value: String) {
    End("end"),
    Goto("goto");

    @JsonValue
    override fun toString(): String {
        return value;
    }

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromValue(value: String): SuccessActionType {
            return when (value) {
                End.value -> End
                Goto.value -> Goto
                else -> throw IllegalArgumentException("Success action type not supported: $value")
            }
        }
    }
}
