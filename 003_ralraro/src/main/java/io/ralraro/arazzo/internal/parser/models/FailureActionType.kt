/*
 * Lists the failure action types with their lowercase JSON strings; Jackson reads them through
 * fromValue and writes them through toString.
 */
package io.ralraro.arazzo.internal.parser.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

import kotlin.jvm.JvmStatic

enum class FailureActionType(val value: String) {
    End("end"),

    Retry("retry"),

    Goto("goto");

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromValue(value: String): FailureActionType {
            // Matching is exact and case-sensitive, so "Retry" throws IllegalArgumentException.
            return when (value) {
                "end" -> End
                "retry" -> Retry
                "goto" -> Goto
                else -> throw IllegalArgumentException("Failure action type not supported: $value")
            }
        }
    }

    @JsonValue
    override fun toString(): String {
        return value
    }
}
